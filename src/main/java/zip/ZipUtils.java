package zip;

/**
 * Little-endian field readers for zip headers.
 */
public class ZipUtils {
    /** The unsigned 16-bit little-endian value at offset. */
    public static int getShort(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
    }
}
