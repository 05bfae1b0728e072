package my.garlelio;

import java.util.Arrays;

/**
 * A growable int array (TextLayouter's line numbers).
 */
class IntCache {
    private int[] values;
    private int size;

    IntCache(int capacity) {
        values = new int[capacity];
    }

    void add(int value) {
        if (size == values.length)
            values = Arrays.copyOf(values, Math.max(16, size * 2));
        values[size++] = value;
    }

    int get(int index) {
        if (index >= size)
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return values[index];
    }

    int size() {
        return size;
    }

    /**
     * Empties the array and starts again with the given capacity.
     */
    void reset(int capacity) {
        values = new int[capacity];
        size = 0;
    }
}
