package my.garlelio;

import org.mozilla.universalchardet.Constants;

/**
 * Charset names, spelled as the charset detector reports them.
 */
public class CharsetNames {
    // used for new and rewritten text files
    public static final String DEFAULT = Constants.CHARSET_UTF_8;
    public static final String JAPANESE = Constants.CHARSET_SHIFT_JIS;
    public static final String CHINESE_SIMPLIFIED = Constants.CHARSET_GB18030;
    public static final String CHINESE_TRADITIONAL = Constants.CHARSET_BIG5;
    public static final String LATIN = Constants.CHARSET_WINDOWS_1252;
    public static final String RUSSIAN = Constants.CHARSET_WINDOWS_1251;
    public static final String KOREAN = Constants.CHARSET_EUC_KR;
}
