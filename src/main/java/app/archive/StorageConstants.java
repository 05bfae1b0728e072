/*
 * Constants shared by the storage code: two control-character separators, single-bit values under
 * many names, entry type and status aliases built from them, timeouts, and checks for remote URL
 * prefixes. Many names share a value, so a bit test cannot tell them apart; TYPE_USB,
 * TYPE_DOCUMENT, TYPE_ARCHIVE and TYPE_RESTRICTED are all 32. Only the two separators are final,
 * and each alias copies its source's value when the class initializes, so reassigning one field
 * later leaves its aliases unchanged.
 */
package app.archive;

public class StorageConstants
{
    /**
     * Characters 30 and 31 are the ASCII record and unit separators, which plain text does not
     * contain; records are split on RECORD_SEPARATOR, and the Dropbox and Drive helpers read the
     * account email from field 2.
     */
    public static final String RECORD_SEPARATOR = String.valueOf((char) 30);
    public static final String UNIT_SEPARATOR = String.valueOf((char) 31);
    /**
     * Same value as BIT_16.
     */
    public static int FLAG_16 = 1 << 4;
    public static int BIT_1 = 1;
    public static int BIT_128 = 1 << 7;
    public static int BIT_2 = 1 << 1;
    public static int BIT_256 = 1 << 8;
    public static int BIT_2048 = 1 << 11;
    public static int BIT_30 = 1 << 30;
    /**
     * 1 << 31 overflows to Integer.MIN_VALUE, a negative number, so test it with a mask against
     * zero rather than by sign or size.
     */
    public static int BIT_31 = 1 << 31;
    public static int BIT_32 = 1 << 5;
    public static int BIT_4 = 1 << 2;
    public static int BIT_64 = 1 << 6;
    public static int BIT_8 = 1 << 3;
    public static int BIT_1024 = 1 << 10;
    public static int BIT_512 = 1 << 9;
    public static int BIT_16 = 1 << 4;
    /**
     * Delays and timeouts are in milliseconds.
     */
    public static int DELAY_300MS = 300;
    public static int FLAG_1024 = 1 << 10;
    public static int FLAG_16384 = 1 << 14;
    public static int FLAG_2048 = 1 << 11;
    public static int FLAG_256 = 1 << 8;
    public static int FLAG_32 = 1 << 5;
    public static int FLAG_32768 = 1 << 15;
    public static int FLAG_4096 = 1 << 12;
    public static int FLAG_512 = 1 << 9;
    public static int FLAG_8192 = 1 << 13;
    public static int FLAG_BIT27 = 1 << 27;
    public static int FLAG_BIT28 = 1 << 28;
    public static int FLAG_BIT29 = 1 << 29;
    public static int FLAG_BIT30 = 1 << 30;
    /**
     * TYPE_FILE is what DocumentFile.type returns, TYPE_NAMED comes from NamedEntry and TYPE_NULL
     * from NullEntry.
     */
    public static int TYPE_FILE = 1;
    public static int TYPE_NAMED = 0;
    public static int TYPE_NULL = -1;
    public static int TIMEOUT_3S = 3000;
    public static int TIMEOUT_5S = 5000;
    public static int TIMEOUT_LONG_5S = 5000;

    public static String SEPARATOR = RECORD_SEPARATOR;

    // Entry types (CloudFile.type()). Types above FLAG_16 are not plain local files.
    public static int TYPE_LOCAL = TYPE_FILE;
    /**
     * Five more names for 16.
     */
    public static int LAST_LOCAL_TYPE = FLAG_16;
    public static int TYPE_LAST_LOCAL = FLAG_16;
    public static int LOCAL_LIMIT = FLAG_16;
    public static int TYPE_LOCAL_LIMIT = FLAG_16;
    public static int MAX_LOCAL = FLAG_16;
    // USB document entries (DocumentFile2)
    public static int USB = FLAG_32;
    public static int TYPE_USB = FLAG_32;
    public static int TYPE_DOCUMENT = FLAG_32;
    public static int TYPE_ARCHIVE = FLAG_32;
    // USB documents take no paste and no question dialog
    public static int TYPE_RESTRICTED = FLAG_32;
    /**
     * TYPE_SMB and TYPE_REMOTE are both 256, as is the shared-session type below.
     */
    public static int TYPE_SMB = FLAG_256;
    public static int TYPE_REMOTE = FLAG_256;
    public static int TYPE_FTP = FLAG_512;
    // FTP folders are deleted entry by entry (StorageUtils.deleteRemote)
    public static int SERVER = FLAG_512;
    public static int TYPE_SSH = FLAG_8192;
    public static int TYPE_DROPBOX = FLAG_1024;
    public static int FLAG_DROPBOX = FLAG_1024;
    public static int TYPE_STORAGE = FLAG_2048;
    public static int TYPE_REMOTE_STORAGE = FLAG_2048;
    public static int TYPE_WEBDAV = FLAG_4096;
    public static int TYPE_PATH = FLAG_16384;
    public static int TYPE_REAUTH = FLAG_16384;
    public static int TYPE_ONEDRIVE = FLAG_32768;
    public static int FLAG_ACCOUNT = FLAG_32768;
    // ms5/ms6 OneDrive entries (groups and sites)
    public static int T_GROUP = FLAG_BIT27;
    public static int T_SITE = FLAG_BIT28;
    // db2/ms2 (shared) and db3/ms3 (public link) entries
    public static int FLAG_SHARED = FLAG_BIT29;
    public static int FLAG_PUBLIC = FLAG_BIT30;
    // Types whose client is shared by all entries and closed once after a batch
    public static int TYPE_SHARED_CONNECTION = FLAG_512;
    public static int TYPE_SHARED_STREAM = FLAG_8192;
    public static int TYPE_SHARED_SESSION = FLAG_256;

    // Entry status bits (CloudFile.getKind()). BIT_31: connected, BIT_30: not yet checked; the
    // low 16 bits hold errors.
    public static int FLAG_CONNECTED = BIT_31;
    public static int KIND_CACHED = BIT_31;
    public static int STATUS_UNCHECKED = BIT_30;
    public static int KIND_PENDING = BIT_30;
    public static int ERROR_NOT_FOUND = BIT_2;
    public static int FLAG_NOT_FOUND = BIT_2;
    public static int KIND_MISSING = BIT_2;
    // an FTP listing that failed or found no file
    public static int FLAG_NO_FILE = BIT_4;
    public static int SMB1_REQUIRED = BIT_8;
    /**
     * Five names share 16 and five more share 32 below, so these error names cannot be told apart
     * by value.
     */
    public static int AUTH_FAILED = BIT_16;
    public static int ANONYMOUS_DENIED = BIT_16;
    public static int ANONYMOUS_REFUSED = BIT_16;
    public static int ERROR_AUTH = BIT_16;
    public static int STATUS_ANONYMOUS_DENIED = BIT_16;
    public static int ERROR_CONNECT = BIT_32;
    public static int CONNECT_REFUSED = BIT_32;
    public static int ERROR_REQUEST = BIT_32;
    public static int ERROR_IO = BIT_32;
    public static int STATUS_LOGIN_FAILED = BIT_32;
    public static int ERROR_GENERIC = BIT_64;
    public static int ERROR_LISTING = BIT_64;
    public static int ERROR_CERTIFICATE = BIT_128;
    public static int STATUS_INVALID_CERT = BIT_128;
    // token expired or revoked: sign in again
    public static int ERROR_RECOVERABLE = BIT_256;
    public static int ERROR_NOT_ALLOWED = BIT_512;
    public static int STATUS_DAV_UNSUPPORTED = BIT_512;
    // a 404 from a Microsoft IIS server
    public static int ERROR_IIS = BIT_1024;

    // FTP client timeouts (ms)
    public static int CONNECT_TIMEOUT = TIMEOUT_5S;
    public static int SOCKET_TIMEOUT = TIMEOUT_5S;
    public static int DATA_TIMEOUT = TIMEOUT_5S;
    public static int JOIN_TIMEOUT = TIMEOUT_LONG_5S;

    // matches a "db?://" prefix
    public static boolean isDbUrl(char[] source)
    {
        if (source.length < 6)
            return false;
        return source[0] == 'd' && source[1] == 'b' &&
                source[3] == ':' && source[4] == '/' && source[5] == '/';
    }

    // matches a "gdr?://" prefix
    public static boolean isGdriveUrl(char[] source)
    {
        if (source.length < 7)
            return false;
        return source[0] == 'g' && source[1] == 'd' && source[2] == 'r' &&
                source[4] == ':' && source[5] == '/' && source[6] == '/';
    }

    // matches a "ms?://" prefix
    public static boolean isMsUrl(char[] source)
    {
        if (source.length < 6)
            return false;
        return source[0] == 'm' && source[1] == 's' &&
                source[3] == ':' && source[4] == '/' && source[5] == '/';
    }

    // matches an "odr?://" prefix
    public static boolean isOdrUrl(char[] source)
    {
        if (source.length < 7)
            return false;
        return source[0] == 'o' && source[1] == 'd' && source[2] == 'r' &&
                source[4] == ':' && source[5] == '/' && source[6] == '/';
    }

    public static boolean isRemoteUrl(char[] source)
    {
        // Looks only at the leading characters, so text after the prefix is not validated.
        return isGdriveUrl(source) || isMsUrl(source) || isDbUrl(source) || isOdrUrl(source);
    }

    public static boolean isSpecialFlag(int flag)
    {
        // True when any of the bits 32768, 1024 or 2048 is set, the values of TYPE_ONEDRIVE,
        // TYPE_DROPBOX and TYPE_STORAGE: 1040, which is 1024 plus 16, gives true, and 256 gives
        // false.
        return (flag & FLAG_32768) != 0 || (flag & FLAG_1024) != 0 || (flag & FLAG_2048) != 0;
    }
}
