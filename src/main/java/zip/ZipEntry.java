package zip;

/**
 * One entry of a zip archive's central directory: its name, unpacked and packed sizes, and the
 * offset of its local header in the archive.
 */
public class ZipEntry {
    private final String name;
    private final long size;
    private final long compressedSize;
    private final long localHeaderOffset;

    public ZipEntry(String name, long size, long compressedSize, long localHeaderOffset) {
        this.name = name;
        this.size = size;
        this.compressedSize = compressedSize;
        this.localHeaderOffset = localHeaderOffset;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public long getLocalHeaderOffset() {
        return localHeaderOffset;
    }

    public boolean isDirectory() {
        return name.endsWith("/");
    }
}
