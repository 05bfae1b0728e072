/*
 * Decides per entry whether listEntries keeps it, from name, readability and file-ness.
 */
package app.archive;

public interface EntryFilter
{
    boolean accept(String name, boolean canRead, boolean isFile);
}
