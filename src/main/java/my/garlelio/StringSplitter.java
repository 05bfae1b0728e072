package my.garlelio;

import java.util.ArrayList;
import java.util.List;

/**
 * Splitting of stored lists on a single separator character, without regular expressions.
 */
public class StringSplitter {
    /**
     * Every field of s between separators, empty ones included, so joining them with the separator
     * gives s back. capacity only sizes the list.
     */
    public static List<String> split(String s, char separator, int capacity) {
        List<String> fields = new ArrayList<>(capacity);
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            fields.add(s.substring(start, end));
            start = end + 1;
        }
        fields.add(s.substring(start));
        return fields;
    }

    /**
     * Number of fields s splits into, counted as String.split counts them: trailing empty fields
     * are left out, and an empty s has none.
     */
    public static int count(String s, char separator) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == separator)
            end--;
        if (end == 0)
            return 0;
        int n = 1;
        for (int i = 0; i < end; i++) {
            if (s.charAt(i) == separator)
                n++;
        }
        return n;
    }

    /**
     * The part of s before the first separator, or all of s when there is none.
     */
    public static String takeUntil(String s, char separator) {
        int end = s.indexOf(separator);
        return end < 0 ? s : s.substring(0, end);
    }
}
