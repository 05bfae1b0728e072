/*
 * Compares names so that runs of digits compare by value. Whitespace is skipped in both strings,
 * and the end of a string reads as '\000', which sorts first. When bit 0x1000 of
 * MainActivity.fileOpt2 is set, characters '0' to '~' go through CHAR_TABLE first and isSortable
 * changes which characters form a run. Bit 0x100000 makes '/' sort before any other character.
 */
package my.garlelio;

public class NaturalComparator {

	private static char charAtSafe(String s, int i) {
		if (i >= s.length()) {
			return '\000';
		} else {
			return s.charAt(i);
		}
	}

	private static char[] CHAR_TABLE = { 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x4B, 0x4C, 0x4D, 0x4E,
			0x4F, 0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F, 0x60, 0x61, 0x62, 0x63, 0x64, 0x37, 0x38, 0x39,
			0x3A, 0x3B, 0x3C, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x7B,
			0x7C, 0x7D, 0x7E, 0x3D, 0x3E, 0x3F, 0x40, };

	private static char charAtMapped(String s, int i) {
		if (i >= s.length()) {
			return '\000';
		} else {
			char c = s.charAt(i);
			if (c >= '0' && c <= '~') {
				return CHAR_TABLE[c - '0'];
			} else {
				return c;
			}
		}
	}

	private static char charAtByMode(String s, int i) {
		if ((MainActivity.fileOpt2 & 0x1000) != 0) {
			return charAtMapped(s, i);
		} else {
			return charAtSafe(s, i);
		}
	}

	private static boolean isSortable(char c) {
		if ((MainActivity.fileOpt2 & 0x1000) != 0) {
			if (c > '@' && c < 'K') {
				return true;
			} else if (c < 0x80) {
				return false;
			}
		}
		return Character.isDigit(c);
	}

	/**
	 * Compares the runs at the start of a and b: a longer run wins, otherwise the first differing
	 * character decides. Example "12" vs "9": '1' < '9' sets -1, then "9" has ended, so the result
	 * is 1.
	 */
	private static int compareDigitRuns(String a, String b) {
		int pa = 0, pb = 0, comp = 0;
		while (true) {
			char ca = charAtByMode(a, pa);
			char cb = charAtByMode(b, pb);
			if (isSortable(ca) || isSortable(cb)) {
				if (!isSortable(ca)) {
					return -1;
				}
				if (!isSortable(cb)) {
					return 1;
				}

				if (ca < cb) {
					if (comp == 0) {
						comp = -1;
					}
				} else if (ca > cb) {
					if (comp == 0) {
						comp = 1;
					}
				} else if (ca == '\000' && cb == '\000') {
					return comp;
				}
			} else {
				return comp;
			}
			pa++;
			pb++;
		}
	}

	public static int compare(String a, String b) {
		int pa = 0, pb = 0;
		while (true) {
			char ca = charAtByMode(a, pa);
			char cb = charAtByMode(b, pb);

			while (Character.isSpaceChar(ca)) {
				pa++;
				ca = charAtByMode(a, pa);
			}
			while (Character.isSpaceChar(cb)) {
				pb++;
				cb = charAtByMode(b, pb);
			}

			// Equal runs fall through, and comparison goes on one character at a time.
			if (isSortable(ca) && isSortable(cb)) {
				int comp = compareDigitRuns(a.substring(pa), b.substring(pb));
				if (comp != 0) {
					return comp;
				}
			}
			if (ca == '\000' && cb == '\000') {
				return 0;
			} else if ((MainActivity.fileOpt2 & 0x100000) != 0) {
				if (ca == '/' && cb != '/') {
					return -1;
				} else if (ca != '/' && cb == '/') {
					return 1;
				} else if (ca < cb) {
					return -1;
				} else if (ca > cb) {
					return 1;
				}
			} else {
				if (ca < cb) {
					return -1;
				} else if (ca > cb) {
					return 1;
				}
			}
			pa++;
			pb++;
		}
	}
}
