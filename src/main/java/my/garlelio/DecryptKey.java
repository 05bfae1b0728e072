package my.garlelio;

/**
 * The 128-bit key of a .met file, as four 32-bit words.
 */
public class DecryptKey {
    final int[] words;

    public DecryptKey(int[] words) {
        this.words = words.clone();
    }
}
