package my.dorvitra.z7;

/**
 * One file of a 7z archive as Zip7Archive lists it: its name inside the archive, its unpacked size
 * and its index in the archive's entry table, which extractAll takes.
 */
public class Zip7Entry {
    private final String name;
    private final long size;
    private final int index;

    public Zip7Entry(String name, long size, int index) {
        this.name = name;
        this.size = size;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public int getIndex() {
        return index;
    }
}
