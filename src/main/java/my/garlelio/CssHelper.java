/*
 * Gathers, from the linked and embedded style sheets of a jsoup document, the selectors of every
 * rule that hasZeroFontSize accepts, sorting each into caller-owned class, id and tag sets, and
 * maps @font-face family names to their url() source. collectCss drives this: it finds the link
 * and style elements, turns each sheet's text into e5.e_2 rules with e5.a_2.b, and hands them to
 * both collectors. ElementFilter then tests elements against the same sets, so they must be filled
 * first, and also checks each element's inline style.
 */
package my.garlelio;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;

import org.jsoup.nodes.Element;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CssHelper {

    /**
     * Only the last whitespace-separated token, the element the rule styles, is classified
     * ("div p.note" hides p.note, not every div): a token containing '.' goes to klass as written,
     * a '#' token goes to id without the '#', and any other goes to tag lowercased.
     */
    public static void splitSelectors(e5.f_2 item, Set<String> klass, Set<String> id, Set<String> tag) {
        String[] selectors = item.toString().split("\\s");
        int i = selectors.length - 1;
        // split drops trailing empty strings, so a selector of only whitespace gives an empty
        // array and adds nothing, while an empty selector gives one empty token, which goes to
        // tag.
        if (i >= 0) {
            // The '.' test comes first, so a token such as "#main.note" goes into klass whole.
            if (selectors[i].indexOf('.') != -1)
                klass.add(selectors[i]);
            else if (selectors[i].startsWith("#"))
                id.add(selectors[i].substring(1));
            else
                tag.add(selectors[i].trim().toLowerCase());
        }
    }

    static void collectElements(Element el, String name, String attr, String value, ArrayList<Element> out) {
        // Recurses into the first child before testing el, then moves on through the next siblings. A
        // missing attribute never matches, because attr() gives "" for it.
        while (el != null) {
            // The first child is null for a leaf, which ends that recursion at once; out therefore
            // holds each match after all of its matching descendants.
            collectElements(el.children().first(), name, attr, value, out);
            if (el.tagName().equals(name) && value.equals(el.attr(attr))) {
                out.add(el);
            }
            el = el.nextElementSibling();
        }
    }

    /**
     * Joins the tag name to the whole class attribute, so <p class="a b"> gives "p.a b"; with
     * several classes only the per-class checks in matches() can succeed. Null for a null element
     * or an empty class attribute.
     */
    public static String getTagClass(Element item) {
        if (item != null) {
            String p = item.attr("class");
            if (p.length() > 0) {
                return item.normalName() + "." + p;
            }
        }
        return null;
    }

    public static String getId(Element item) {
        if (item != null)
            return item.attr("id");
        return null;
    }

    public static String getTagName(Element item) {
        if (item != null)
            return item.tagName().toLowerCase();
        return null;
    }

    /**
     * True as soon as any declaration whose a() is "font-size" has a first whitespace token that
     * h7.c_2.d turns into a non-null value whose a() is exactly 0f; all other declarations are
     * ignored.
     */
    static boolean hasZeroFontSize(List<e5.d_2> properties) {
        for (e5.d_2 property: properties) {
            if ("font-size".equals(property.a())) {
                String[] sizes = property.b().split("\\s");
                h7.c_2 fontSize = h7.c_2.d(sizes[0].trim());
                if (fontSize!=null && fontSize.a() == 0f)
                    return true;
            }
        }
        return false;
    }

    static boolean isHidden(Element el) {
        String style = el.attr("style");
        if (style==null)
            return false;
        // only the first declaration of the inline style is checked
        int sep = style.indexOf(';');
        if (sep>0) {
            style = style.substring(0, sep);
        }
        // Example: "display: none; color: red" is cut to "display: none", splits into "display"
        // and " none", and returns true after trimming. A value with its own colon splits into
        // more than two parts and returns false.
        String[] keys = style.split(":");
        if (keys.length!=2)
            return false;

        keys[0] = keys[0].trim();
        keys[1] = keys[1].trim();

        if (keys[0].equalsIgnoreCase("visibility") && keys[1].equalsIgnoreCase("hidden"))
            return true;
        if (keys[0].equalsIgnoreCase("display") && keys[1].equalsIgnoreCase("none"))
            return true;

        return false;
    }

    static void collectCss(Element root, Resources resolver, Set<String> klass, Set<String> id, Set<String> tag, Map<String, String> fontFace) {
        ArrayList<Element> out = new ArrayList<>();
        String css;
        collectElements(root, "link", "type", "text/css", out);

        if (out.size()>0) {
            for (Element element : out) {
                String path = element.attr("href");
                if (path==null)
                    continue;
                Resource resource = resolver.getByHref(path);
                if (resource==null)
                    continue;
                // Any exception while decoding or reading one sheet, such as an unknown charset
                // name, skips only that sheet; entries added by earlier sheets stay.
                try {
                    // The whole style sheet, decoded with the resource's charset.
                    byte[] buf = resource.getData();
                    css = new String(buf, resource.getInputEncoding());
                    List<e5.e_2> sheets = e5.a_2.b(css);
                    collectHiddenSelectors(sheets, klass, id, tag);
                    collectFontFaces(sheets, fontFace);
                }catch(Exception e){
                }
            }
        }
        for (Element el : root.getElementsByTag("style")) {
            try {
                List<e5.e_2> sheets = e5.a_2.b(el.data());
                collectHiddenSelectors(sheets, klass, id, tag);
                collectFontFaces(sheets, fontFace);
            }catch(Exception e) {
            }
        }

    }

    private static void collectFontFaces(List<e5.e_2> sheets, Map<String, String> fontFace) {
        for (e5.e_2 sheet: sheets) {
            for (e5.f_2 item: sheet.d()) {
                String key = item.toString().toLowerCase();
                if ("@font-face".equals(key)) {
                    String font=null;
                    String pathValue=null;
                    for (e5.d_2 property: sheet.c()) {
                        if ("font-family".equalsIgnoreCase(property.a())) {
                            font = stripQuotes(property.b());
                        } else if ("src".equals(property.a())) {
                            String path = property.b().trim();
                            if (path.toLowerCase().startsWith("url(")) {
                                pathValue = path.substring(4, path.length() - 1).trim();
                            }
                        }
                        if (font != null && pathValue != null) {
                            fontFace.put(font, pathValue);
                            break;
                        }
                    }
                }
            }
        }
    }

    private static void collectHiddenSelectors(List<e5.e_2> sheets, Set<String> klass, Set<String> id, Set<String> tag) {
        for (e5.e_2 item: sheets) {
            if (CssHelper.hasZeroFontSize(item.c())) {
                for (e5.f_2 s: item.d()) {
                    splitSelectors(s, klass, id, tag);
                }
            }
        }
    }

    /**
     * Drops one leading and one trailing quote independently, so 'Foo' and "Foo both become Foo. A
     * lone quote becomes "" because strip1 is 1 and strip2 stays 1, and "" is returned unchanged.
     */
    private static String stripQuotes(String text) {
        if (text.length()>0) {
            char c = text.charAt(0);
            int strip1=0;
            int strip2=text.length();
            if (c == '\'' || c == '"') {
                strip1 = 1;
            }
            if (strip2>1) {
                c = text.charAt(strip2-1);
                if (c=='\'' || c=='"') {
                    strip2--;
                }
            }
            text = text.substring(strip1, strip2);
        }
        return text;
    }

    /**
     * Holds the caller's sets by reference, so entries added to them after construction still
     * count in matches().
     */
    static class ElementFilter {
        Set<String> klass;
        Set<String> id;
        Set<String> tag;

        public ElementFilter(Set<String> klass, Set<String> id,
                             Set<String> tag) {
            super();
            this.klass = klass;
            this.id = id;
            this.tag = tag;
        }

        /**
         * An element matches if its tag.class, or .class or tag.class for any one of its classes, id
         * or tag name is in the collected sets, or if its first inline style declaration hides it.
         */
        public boolean matches(Element el) {
            String value = getTagClass(el);
            if (value!=null && klass.contains(value))
                return true;
            // Each class is tried bare and with the lowercased tag, so <p class="note big">
            // matches ".note" or "p.note" even though the whole-attribute check above gave "p.note
            // big".
            for (String c : el.classNames()) {
                if (klass.contains("." + c) || klass.contains(getTagName(el) + "." + c))
                    return true;
            }
            value = getId(el);
            if (value!=null && id.contains(value))
                return true;
            value = getTagName(el);
            if (tag.contains(value))
                return true;
            if (isHidden(el))
                return true;
            return false;
        }
    }

}
