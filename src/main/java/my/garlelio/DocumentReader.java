/*
 * Reads a plain text document line by line from a DocumentSource.Entry after choosing a charset.
 * detectEncoding sniffs one stream with FileSource.detectFormat and falls back to the locale
 * charset; init opens a fresh stream, skips any leading data offset and wraps it in a
 * BufferedReader. readLine counts lines and closes the reader at end of input. The paging methods
 * are no-ops, and getType reports 2.
 */
package my.garlelio;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.List;

public class DocumentReader implements DocumentSource {
    /**
     * Encoding status: -1 after falling back to the locale charset, 0 after successful detection,
     * and 1 after an explicit setEncoding.
     */
    private int readState;
    private BufferedReader reader;
    private String encoding;
    private int length;
    /**
     * Detected data offset, skipped by init before decoding and used by getBom as the length of
     * the leading bytes.
     */
    private int skipBytes=0;
    DocumentSource.Entry source;
    InputStream stream;
    /**
     * Lines returned since the last init, so getLineNumber gives the zero-based index of the last
     * line read.
     */
    int lineCount;
    /**
     * Sample bytes kept from detection; getBom copies its prefix from them.
     */
    byte[] bytes;
    Object tag;
    public DocumentReader(Entry _source, Object _tag) {
        source = _source;
        length = _source.length();
        tag = _tag;
    }
    /**
     * Every failure path (no stream, no charset, a charset missing from TextViewView.charsetNames,
     * or an IOException) leaves readState at -1 with the locale charset.
     */
    private void detectEncoding() {
        try {
            InputStream is = source.get();
            if(is == null) {
                readState = -1;
                encoding = AppUtils.getCharsetForLocale();
                return;
            }
            CharsetDetector d = FileSource.detectFormat(is);
            encoding = d.getCharset();
            if(encoding == null || !TextViewView.charsetNames.contains(encoding)){
                readState = -1;
                encoding = AppUtils.getCharsetForLocale();
            }else {
                readState = 0;
                skipBytes = d.getDataOffset();
            }
            // Set on both the detected and the unlisted-charset paths; a null stream or an
            // exception leaves bytes as it was.
            bytes = d.getSampleBytes();
        } catch(IOException e) {
            readState = -1;
            encoding = AppUtils.getCharsetForLocale();
        }
    }
    public List<String> getAliases() {
        return null;
    }
    public Uri getUri() {
        return Uri.fromFile(source.getFile());
    }
    public boolean containsName(String name) {
        return false;
    }
    /**
     * Acts only while a reader is open; the buffer of a SoftCachedStream is added to
     * ArchiveReader.softStreams wrapped in a SoftReference.
     */
    public void close() {
        if(reader != null) {
            try {
                reader.close();
            } catch(IOException e) {
            }
            reader = null;
            if(stream instanceof SoftCachedStream) {
                ArchiveReader.softStreams.add(new SoftReference(((SoftCachedStream)stream).getBuffer()));
            }
            stream=null;
        }
    }
    public float adjustScale(float s) {
        return s;
    }
    public List<String> getFileList() {
        return Collections.singletonList(getName());
    }
    /**
     * A non-null encoding is taken as given with state 1 and leaves skipBytes unchanged; null
     * reruns detection.
     */
    public void setEncoding(String newEncode) {
        if(newEncode != null) {
            encoding = newEncode;
            readState = 1;
        }else {
            detectEncoding();
        }
    }
    /**
     * ByteArrayInputStream that exposes its backing array so close can pass it to
     * ArchiveReader.softStreams.
     */
    public static class SoftCachedStream extends ByteArrayInputStream {
        public byte[] getBuffer() {
            return buf;
        }
        public SoftCachedStream(byte[] buffter, int size) {
            super(buffter, 0, size);
        }
    }
    public String getComment() {
        return null;
    }
    public int getLineNumber() {
        return lineCount - 1;
    }
    public String getName() {
        return source.name();
    }
    public byte[] getData() {
        return bytes;
    }
    public boolean accepts(String name) {
        return true;
    }
    /**
     * Closes first so a repeated init restarts from the start; encoding must already be set by
     * setEncoding, and when the entry gives no stream, reader stays null and readLine returns
     * null.
     */
    public void init() throws IOException {
        close();
        lineCount = 0;
        stream = source.get();
        if(stream == null) return;
        if(skipBytes > 0) {
            stream.skip(skipBytes);
        }
        reader = new BufferedReader(new InputStreamReader(stream, encoding));
    }
    public int getStatus() {
        return readState;
    }
    public String getEncoding() {
        return encoding;
    }
    public PageSource.DecodedPage getDecodedPage() {
        return null;
    }
    public int getType() {
        return 2;
    }
    public Object getTag() {
        return tag;
    }
    public boolean next() {
        return false;
    }
    public boolean previous() {
        return false;
    }
    /**
     * At end of input the reader is closed, so later calls return null without touching the
     * stream.
     */
    public String readLine() throws IOException {
        if(reader == null) return null;
        String next = reader.readLine();
        if(next == null) {
            close();
        }else {
            lineCount++;
        }
        return next;
    }

    @Override
    public byte[] getBom() {
        // With skipBytes 3 this returns a copy of bytes[0..2]; it returns null when nothing was
        // skipped.
        return skipBytes > 0 ? java.util.Arrays.copyOf(bytes, skipBytes) : null;
    }
}
