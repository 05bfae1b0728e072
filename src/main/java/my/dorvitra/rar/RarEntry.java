package my.dorvitra.rar;

/**
 * One file of a rar archive: its name inside the archive and its unpacked size.
 */
public class RarEntry {
    private final String name;
    private final long size;

    public RarEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
