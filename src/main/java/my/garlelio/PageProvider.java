/*
 * An indexed list of pages: each index has a name, path and title, and pages can be selected,
 * moved, and fetched decoded over a range.
 */
package my.garlelio;

public interface PageProvider {
	int getCount();

	String getNameAt(int index);

	String getPathAt(int index);

	String getTitleAt(int index);

	void select(int index);

	void move(int from, int to);

	void scrollToPage(int pos);

	PageSource getContent();

	String[] getNames();

	int getIndex();

	int getPosition();

	PageSource.DecodedPage getPageAt(int from, int to, int defaultWidth,
			int defaultHeight);
}
