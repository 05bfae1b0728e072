/*
 * Holds a reading position as page, offset and segment plus an optional tag, and converts it to
 * and from colon-joined text. parse takes page and an optional offset from the string but the
 * segment from its argument, so "12:340" with segment 2 gives 12:340:2. Equality and hashing use
 * page, offset and segment only, so positions that differ only in tag are equal.
 */
package my.garlelio;

public class BookmarkPosition {
	public int page, offset, segment;
	public Integer tag;

	public static BookmarkPosition parse(String s, int segment) {
		BookmarkPosition position = new BookmarkPosition();
		String[] parts = s.split(":");
		position.page = Integer.parseInt(parts[0]);
		if (parts.length > 1)
			position.offset = Integer.parseInt(parts[1]);
		position.segment = segment;
		return position;
	}
	
	public static String toZeroedKey(String key) {
		// Keeps only the third field, so "5:10:3" becomes "0:0:3"; a key with fewer than three
		// fields throws ArrayIndexOutOfBoundsException.
		return "0:0:"+key.split(":")[2];
	}
	
	@Override
	public BookmarkPosition clone() {
		BookmarkPosition c = new BookmarkPosition();
		c.page = this.page;
		c.offset = this.offset;
		c.tag = this.tag;
		c.segment = this.segment;
		return c;
	}

	public String toSerialString(boolean toContentMode) {
		// Content mode drops page and offset and writes page -1 instead.
		return toContentMode ? "-1:0:" + segment : page + ":" + offset + ":" + segment;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BookmarkPosition other = (BookmarkPosition) obj;
		if (page != other.page)
			return false;
		if (offset != other.offset)
			return false;
		if (segment != other.segment)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + page;
		result = prime * result + offset;
		result = prime * result + segment;
		return result;
	}

	@Override
	public String toString() {
		return toSerialString(false);
	}
}
