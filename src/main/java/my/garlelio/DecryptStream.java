package my.garlelio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a .met file: TEA (32 rounds) in ECB mode over 8-byte blocks, each block two big-endian
 * words. A last block shorter than 8 bytes is stored as it is.
 */
public class DecryptStream extends FilterInputStream {
    private static final int DELTA = 0x9E3779B9;
    private final int[] key;
    private final byte[] block = new byte[8];
    private int blockLength;
    private int blockPos;

    public DecryptStream(InputStream in, DecryptKey key) {
        super(in);
        this.key = key.words;
    }

    // Fills block with the next block, decrypted when it is whole. False at end of stream.
    private boolean nextBlock() throws IOException {
        int n = 0;
        while (n < 8) {
            int r = in.read(block, n, 8 - n);
            if (r < 0)
                break;
            n += r;
        }
        blockLength = n;
        blockPos = 0;
        if (n == 8)
            decryptBlock();
        return n > 0;
    }

    private void decryptBlock() {
        int v0 = (block[0] & 0xff) << 24 | (block[1] & 0xff) << 16 | (block[2] & 0xff) << 8 | (block[3] & 0xff);
        int v1 = (block[4] & 0xff) << 24 | (block[5] & 0xff) << 16 | (block[6] & 0xff) << 8 | (block[7] & 0xff);
        int sum = DELTA * 32;
        for (int i = 0; i < 32; i++) {
            v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
            v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
            sum -= DELTA;
        }
        for (int i = 0; i < 4; i++) {
            block[i] = (byte) (v0 >>> (24 - 8 * i));
            block[4 + i] = (byte) (v1 >>> (24 - 8 * i));
        }
    }

    @Override
    public int read() throws IOException {
        if (blockPos == blockLength && !nextBlock())
            return -1;
        return block[blockPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int count = 0;
        while (count < len) {
            if (blockPos == blockLength && !nextBlock())
                break;
            int n = Math.min(len - count, blockLength - blockPos);
            System.arraycopy(block, blockPos, b, off + count, n);
            blockPos += n;
            count += n;
        }
        return count == 0 ? -1 : count;
    }

    // Skipped bytes are read and decrypted, so the block boundaries stay in step.
    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            if (blockPos == blockLength && !nextBlock())
                break;
            int step = (int) Math.min(n - skipped, blockLength - blockPos);
            blockPos += step;
            skipped += step;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return blockLength - blockPos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
