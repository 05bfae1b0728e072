package my.garlelio;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

import java.io.ByteArrayOutputStream;

/**
 * Guesses the charset of a text from its first bytes (juniversalchardet). Also keeps the bytes it
 * was fed and the length of a leading byte order mark.
 */
public class CharsetDetector extends UniversalDetector {
    private final ByteArrayOutputStream sample = new ByteArrayOutputStream();
    private String bomCharset;

    public CharsetDetector(CharsetListener listener) {
        super(listener);
    }

    public void feed(byte[] data, int offset, int length) {
        if (length <= 0)
            return;
        if (sample.size() == 0 && length >= 4) {
            byte[] head = new byte[4];
            System.arraycopy(data, offset, head, 0, 4);
            bomCharset = detectCharsetFromBOM(head);
        }
        sample.write(data, offset, length);
        handleData(data, offset, length);
    }

    public void finish() {
        dataEnd();
    }

    /**
     * The detected charset name, or null when nothing was recognised.
     */
    public String getCharset() {
        return getDetectedCharset();
    }

    /**
     * Bytes of the byte order mark that precede the text; 0 when there is none.
     */
    public int getDataOffset() {
        if (bomCharset == null || !bomCharset.equals(getDetectedCharset()))
            return 0;
        if (Constants.CHARSET_UTF_8.equals(bomCharset))
            return 3;
        if (Constants.CHARSET_UTF_16BE.equals(bomCharset) || Constants.CHARSET_UTF_16LE.equals(bomCharset))
            return 2;
        return 4;
    }

    /**
     * The bytes fed so far.
     */
    public byte[] getSampleBytes() {
        return sample.toByteArray();
    }
}
