package app.archive;

/**
 * Shared field separators, bit flags and timeouts used by the archive storage code.
 */
public class StorageConstants
{
    /**
     * Record fields are joined with this control character (code 30); account paths split on it
     * into fields [0], [1] and [2].
     */
    public static final String RECORD_SEPARATOR = String.valueOf((char) 30);
    public static final String UNIT_SEPARATOR = String.valueOf((char) 31);
    public static int FLAG_16 = 1 << 4;
    public static int BIT_1 = 1;
    public static int BIT_128 = 1 << 7;
    public static int BIT_2 = 1 << 1;
    public static int BIT_256 = 1 << 8;
    public static int BIT_2048 = 1 << 11;
    public static int BIT_30 = 1 << 30;
    /**
     * 1 << 31 sets the sign bit, so this value is negative (Integer.MIN_VALUE).
     */
    public static int BIT_31 = 1 << 31;
    public static int BIT_32 = 1 << 5;
    public static int BIT_4 = 1 << 2;
    public static int BIT_64 = 1 << 6;
    public static int BIT_8 = 1 << 3;
    public static int BIT_1024 = 1 << 10;
    public static int BIT_512 = 1 << 9;
    public static int BIT_16 = 1 << 4;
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
    public static int TYPE_FILE = 1;
    public static int TYPE_NAMED = 0;
    public static int TYPE_NULL = -1;
    public static int TIMEOUT_3S = 3000;
    public static int TIMEOUT_5S = 5000;
    public static int TIMEOUT_LONG_5S = 5000;

    // matches a "db?://" prefix
    public static boolean isDbUrl(char[] source)
    {
        // The length check must come first so the indexed reads cannot run past the array. Index 2
        // is not checked, so any character is accepted there.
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

    /**
     * True when the source starts with any of the four remote prefixes.
     */
    public static boolean isRemoteUrl(char[] source)
    {
        return isGdriveUrl(source) || isMsUrl(source) || isDbUrl(source) || isOdrUrl(source);
    }

    /**
     * True if bit 15, 10 or 11 is set. For example, 0x401 matches and 0x10 does not.
     */
    public static boolean isSpecialFlag(int flag)
    {
        return (flag & FLAG_32768) != 0 || (flag & FLAG_1024) != 0 || (flag & FLAG_2048) != 0;
    }
}
