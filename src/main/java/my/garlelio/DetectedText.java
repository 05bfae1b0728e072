package my.garlelio;

/**
 * Byte order mark of the default charset (CharsetNames.DEFAULT, UTF-8).
 */
public class DetectedText {
    public static byte[] bom() {
        return new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
    }
}
