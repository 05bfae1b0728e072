/*
 * Holds a whole text document in memory and serves it line by line as a single-entry
 * DocumentSource. The constructor reads the stream into data, then parseHeader detects the charset
 * and a data offset. init must run before readLine to open a reader that starts past that offset,
 * and readLine closes the reader at the end of the text. A charset passed to setEncoding only
 * takes effect at the next init.
 */
package my.garlelio;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

public class TextSource implements DocumentSource {
    private Uri uri;
    String name;
    byte[] data;
    int status;
    String encoding;
    int offset;
    private int length;
    byte[] extra;
    private BufferedReader reader;
    private int lineIndex;

    public TextSource(final String name, final Uri uri, final InputStream inputStream) throws IOException {
        this.name = name;
        this.uri = uri;
        // The buffer is sized from available(), so the stream must report its full length up
        // front; once the buffer is full, a zero-length read ends the loop and no more bytes are
        // read.
        this.length = inputStream.available();
        data = new byte[length];
        int b = 0, r = 0;
        while ((r = inputStream.read(data, b, data.length - b)) > 0) {
            b += r;
        }
        inputStream.close();

        parseHeader();
    }

    /**
     * status becomes 0 when a charset is detected, and -1 when none is found or reading fails. In
     * that case the locale charset is used and offset keeps its previous value.
     */
    private void parseHeader() {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            CharsetDetector detector = FileSource.detectFormat(bais);
            encoding = detector.getCharset();
            if (encoding == null) {
                status = -1;
                encoding = AppUtils.getCharsetForLocale();
            } else {
                status = 0;
                offset = detector.getDataOffset();
            }
            // The detector's sample bytes are kept for getData and getBom.
            extra = detector.getSampleBytes();
            bais.close();
        } catch (IOException e) {
            status = -1;
            encoding = AppUtils.getCharsetForLocale();
        }
    }

    @Override
    public List<String> getFileList() {
        return Collections.singletonList(getName());
    }

    @Override
    public List<String> getAliases() {
        return null;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {

            }
            reader = null;
        }
    }

    @Override
    public float adjustScale(float value) {
        return value;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public boolean accepts(String type) {
        return true;
    }

    @Override
    public byte[] getData() {
        return extra;
    }

    @Override
    public boolean containsName(String name) {
        return false;
    }

    @Override
    public boolean next() {
        return false;
    }

    @Override
    public boolean previous() {
        return false;
    }

    @Override
    public String readLine() throws IOException {
        // reader is null before init and after the end is reached, so calling readLine then throws
        // NullPointerException.
        String ret = reader.readLine();
        if (ret == null) {
            close();
        } else {
            ++lineIndex;
        }
        return ret;
    }

    @Override
    public int getLineNumber() {
        // lineIndex counts the lines returned, so this is the zero-based index of the last line
        // read, or -1 before the first.
        return lineIndex - 1;
    }

    @Override
    public PageSource.DecodedPage getDecodedPage() {
        return null;
    }

    @Override
    public void init() throws UnsupportedEncodingException {
        lineIndex = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        // Skipping offset bytes keeps the bytes before the detected data offset out of the decoded
        // text.
        if (offset > 0) bais.skip(offset);
        reader = new BufferedReader(new InputStreamReader(bais, encoding));
    }

    @Override
    public void setEncoding(String charset) {
        if (charset != null) {
            encoding = charset;
            // Status 1 marks a charset chosen by the caller; null instead runs detection again.
            status = 1;
        } else {
            parseHeader();
        }
    }

    @Override
    public byte[] getBom() {
        // The first offset bytes of the sample are returned, or null when detection found no
        // offset.
        return offset > 0 ? java.util.Arrays.copyOf(extra, offset) : null;
    }
}
