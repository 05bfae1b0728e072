package my.garlelio;

import java.util.Arrays;

/**
 * A growable String array (TextLayouter's line texts).
 */
class TextCache {
    private String[] values;
    private int size;

    TextCache(int capacity) {
        values = new String[capacity];
    }

    void add(String value) {
        if (size == values.length)
            values = Arrays.copyOf(values, Math.max(16, size * 2));
        values[size++] = value;
    }

    String get(int index) {
        if (index >= size)
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return values[index];
    }

    /**
     * Empties the array and starts again with the given capacity.
     */
    void reset(int capacity) {
        values = new String[capacity];
        size = 0;
    }
}
