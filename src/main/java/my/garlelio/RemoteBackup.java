package my.garlelio;

/**
 * The remote settings backup: the Drive folder that holds marubak.txt and marusyn.txt.
 */
class RemoteBackup {
	static final String fileName = "Maru2 backup";
}
