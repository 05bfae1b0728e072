package my.ixmetra;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

/**
 * commons-net FTPClient with a listFailed flag: set when the last LIST or MLSD was refused by the
 * server or broke off, so an empty result can be told apart from an empty folder.
 */
public class FtpClient extends FTPClient {
	public boolean listFailed;

	public void setAutodetectEncoding(boolean autodetect) {
		setAutodetectUTF8(autodetect);
	}

	public void enterPassiveMode() {
		enterLocalPassiveMode();
	}

	private FTPFile[] checked(FTPFile[] list) {
		listFailed = !FTPReply.isPositiveCompletion(getReplyCode());
		return list;
	}

	@Override
	public FTPFile[] listFiles(String pathname) throws IOException {
		listFailed = true;
		return checked(super.listFiles(pathname));
	}

	@Override
	public FTPFile[] listFiles(String pathname, FTPFileFilter filter) throws IOException {
		listFailed = true;
		return checked(super.listFiles(pathname, filter));
	}

	@Override
	public FTPFile[] mlistDir(String pathname) throws IOException {
		listFailed = true;
		return checked(super.mlistDir(pathname));
	}

	@Override
	public FTPFile[] mlistDir(String pathname, FTPFileFilter filter) throws IOException {
		listFailed = true;
		return checked(super.mlistDir(pathname, filter));
	}
}
