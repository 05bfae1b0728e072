package zip;

/**
 * Signatures of the zip format.
 */
public class ZipConstants {
    /** "PK\5\6": start of the end of central directory record. */
    public static final byte[] END_SIGNATURE = {'P', 'K', 5, 6};
}
