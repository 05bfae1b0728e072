package my.garlelio;

import java.util.Arrays;

/**
 * A growable boolean array (TextLayouter's per-line flags).
 */
class FlagCache {
    private boolean[] values;
    private int size;

    FlagCache(int capacity) {
        values = new boolean[capacity];
    }

    void add(boolean value) {
        if (size == values.length)
            values = Arrays.copyOf(values, Math.max(16, size * 2));
        values[size++] = value;
    }

    boolean has(int index) {
        if (index >= size)
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return values[index];
    }

    /**
     * Empties the array and starts again with the given capacity.
     */
    void reset(int capacity) {
        values = new boolean[capacity];
        size = 0;
    }
}
