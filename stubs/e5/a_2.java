// Stands in for the small CSS parser the e-book reader was built with (not served): parses a style
// sheet into rules, each with its selectors and property values.
package e5;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

	/** Parses css into its rules; comments are skipped and @-rules without a block are dropped. */
	public static List<e_2> b(String css) {
		List<e_2> rules = new ArrayList<e_2>();
		String text = css.replaceAll("(?s)/\\*.*?\\*/", " ");
		int pos = 0;
		while (pos < text.length()) {
			int open = text.indexOf('{', pos);
			if (open < 0) {
				break;
			}
			int semi = text.indexOf(';', pos);
			if (semi >= 0 && semi < open && text.substring(pos, semi).trim().startsWith("@")) {
				// "@import ...;" and the like
				pos = semi + 1;
				continue;
			}
			String head = text.substring(pos, open).trim();
			int close = findClose(text, open);
			String body = text.substring(open + 1, close);
			pos = close + 1;
			if (head.startsWith("@media") || head.startsWith("@supports")) {
				// the rules inside the block count as top-level rules
				rules.addAll(b(body));
				continue;
			}
			List<f_2> selectors = new ArrayList<f_2>();
			for (String s : head.split(",")) {
				if (s.trim().length() > 0) {
					selectors.add(new f_2(s.trim()));
				}
			}
			List<d_2> values = new ArrayList<d_2>();
			for (String declaration : body.split(";")) {
				int colon = declaration.indexOf(':');
				if (colon > 0) {
					values.add(new d_2(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim()));
				}
			}
			if (!selectors.isEmpty()) {
				rules.add(new e_2(selectors, values));
			}
		}
		return rules;
	}

	private static int findClose(String text, int open) {
		int depth = 0;
		for (int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return i;
			}
		}
		return text.length();
	}
}
