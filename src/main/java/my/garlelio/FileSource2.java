/*
 * Declares an object that returns a file as a String and can be closed.
 */
package my.garlelio;

public interface FileSource2 {
	public String getFile();

	public void close();
}
