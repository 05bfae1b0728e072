/*
 * Smallest entry contract, a name and an integer type. NamedEntry carries only a name and reports
 * TYPE_NAMED, NullEntry has no name and reports TYPE_NULL, and DocumentFile reports TYPE_FILE.
 */
package app.archive;

public interface FileEntry
{
    String name();
    int type();

    public static class NamedEntry implements FileEntry
    {
        String name;

        public NamedEntry(String n)
        {
            this.name = n;
        }

        public String name()
        {
            return name;
        }

        public int type()
        {
            return StorageConstants.TYPE_NAMED;
        }
    }

    static class NullEntry implements FileEntry
    {
        public String name()
        {
            return null;
        }

        public int type()
        {
            return StorageConstants.TYPE_NULL;
        }
    }
}
