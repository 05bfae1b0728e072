package c7;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.util.HashMap;

/**
 * Turns a chapter's HTML into text for the e-book reader (BookReader). Block elements and <br>
 * end lines; each image becomes a line of U+FFFC followed by its number, and the number's src is
 * put in the given map. Numbers count from the map's size, so the first image of a chapter is 0.
 */
public class c_2 {

	public Spanned b(Element root, HashMap<Integer, String> images) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		appendChildren(root, text, images, false);
		return text;
	}

	private void appendChildren(Node parent, SpannableStringBuilder text, HashMap<Integer, String> images, boolean pre) {
		for (Node node : parent.childNodes()) {
			if (node instanceof TextNode) {
				appendText((TextNode) node, text, pre);
			} else if (node instanceof Element) {
				appendElement((Element) node, text, images, pre);
			}
		}
	}

	private void appendElement(Element el, SpannableStringBuilder text, HashMap<Integer, String> images, boolean pre) {
		String tag = el.normalName();
		if ("img".equals(tag) || "image".equals(tag)) {
			// <image> is the SVG form used by many cover pages
			String src = el.hasAttr("src") ? el.attr("src") : el.hasAttr("xlink:href") ? el.attr("xlink:href") : el.attr("href");
			if (src.length() > 0) {
				int id = images.size();
				images.put(id, src);
				endLine(text);
				text.append('\uFFFC').append(String.valueOf(id)).append('\n');
			}
		} else if ("br".equals(tag)) {
			text.append('\n');
		} else if (!"script".equals(tag) && !"style".equals(tag) && !"head".equals(tag) && !"title".equals(tag)) {
			boolean block = el.isBlock() || "svg".equals(tag);
			if (block) {
				endLine(text);
			}
			appendChildren(el, text, images, pre || "pre".equals(tag));
			if (block) {
				endLine(text);
			}
		}
	}

	private void appendText(TextNode node, SpannableStringBuilder text, boolean pre) {
		String s = pre ? node.getWholeText() : node.text();
		// a space is not repeated, nor put at the start of a line
		if (!pre && s.startsWith(" ") && (text.length() == 0 || text.charAt(text.length() - 1) == ' '
				|| text.charAt(text.length() - 1) == '\n')) {
			s = s.substring(1);
		}
		text.append(s);
	}

	private void endLine(SpannableStringBuilder text) {
		if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
			text.append('\n');
		}
	}
}
