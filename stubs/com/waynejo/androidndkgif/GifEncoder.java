// Stand-in for com.waynejo.androidndkgif.GifEncoder (androidndkgif, not served by any registry).
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a file frame by frame, in Java: every frame is mapped to one fixed
 * 252-colour palette (6 red x 7 green x 6 blue levels, ordered dithering) plus a transparent
 * index, and LZW-compressed. The animation loops forever.
 */
public class GifEncoder {
    private static final int TRANSPARENT_INDEX = 255;
    private static final int MIN_CODE_SIZE = 8;
    private static final int MAX_CODE = 4096;
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    private OutputStream out;
    private int width;
    private int height;

    public enum EncodingType {
        ENCODING_TYPE_STABLE_HIGH_MEMORY
    }

    /** Creates the file at path and writes the header; returns false when it cannot be opened. */
    public boolean init(int width, int height, String path, EncodingType encodingType) {
        try {
            this.width = width;
            this.height = height;
            out = new BufferedOutputStream(new FileOutputStream(path), 64 * 1024);
            writeAscii("GIF89a");
            writeShort(width);
            writeShort(height);
            out.write(0xF7); // global colour table of 256 entries, 8 bits per primary
            out.write(0);    // background colour index
            out.write(0);    // pixel aspect ratio
            for (int i = 0; i < 256; i++) {
                int r = 0, g = 0, b = 0;
                if (i < 252) {
                    r = (i / 42) * 255 / 5;
                    g = ((i / 6) % 7) * 255 / 6;
                    b = (i % 6) * 255 / 5;
                }
                out.write(r);
                out.write(g);
                out.write(b);
            }
            // NETSCAPE2.0 application extension: loop forever.
            out.write(0x21);
            out.write(0xFF);
            out.write(11);
            writeAscii("NETSCAPE2.0");
            out.write(3);
            out.write(1);
            writeShort(0);
            out.write(0);
            return true;
        } catch (IOException e) {
            closeQuietly();
            return false;
        }
    }

    /** Appends one frame shown for delayMs milliseconds; the bitmap is scaled to the GIF size. */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        if (out == null) {
            return false;
        }
        Bitmap frame = bitmap;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        if (frame != bitmap) {
            frame.recycle();
        }
        byte[] indices = new byte[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * width + x;
                int argb = pixels[p];
                if ((argb >>> 24) < 128) {
                    indices[p] = (byte) TRANSPARENT_INDEX;
                    continue;
                }
                int t = BAYER[((y & 3) << 2) | (x & 3)];
                int r = level((argb >> 16) & 0xFF, 5, t);
                int g = level((argb >> 8) & 0xFF, 6, t);
                int b = level(argb & 0xFF, 5, t);
                indices[p] = (byte) (r * 42 + g * 6 + b);
            }
        }
        try {
            // Graphic control extension: restore to background, transparent index, delay in 1/100 s.
            out.write(0x21);
            out.write(0xF9);
            out.write(4);
            out.write((2 << 2) | 1);
            writeShort(Math.max(0, (delayMs + 5) / 10));
            out.write(TRANSPARENT_INDEX);
            out.write(0);
            // Image descriptor covering the whole canvas, using the global colour table.
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0);
            out.write(MIN_CODE_SIZE);
            new LzwWriter(out).encode(indices);
            return true;
        } catch (IOException e) {
            throw new RuntimeException("GIF write failed", e);
        }
    }

    /** Writes the trailer and closes the file. */
    public void close() {
        if (out == null) {
            return;
        }
        try {
            out.write(0x3B);
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException("GIF close failed", e);
        } finally {
            closeQuietly();
        }
    }

    /**
     * The app's developer screen calls this to crash the encoder's native side on purpose. This
     * encoder has no native side, so it fails with an unchecked exception instead.
     */
    public void a() {
        throw new IllegalStateException("GifEncoder: deliberate crash requested");
    }

    /** Quantizes an 8-bit channel to 0..levels with a 4x4 ordered-dither threshold t (0..15). */
    private static int level(int value, int levels, int t) {
        int scaled = value * levels * 16 + (t - 8) * 255 + 255 * 8;
        int q = scaled / (255 * 16);
        return q < 0 ? 0 : Math.min(q, levels);
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private void writeAscii(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    private void closeQuietly() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        out = null;
    }

    /** GIF variable-length LZW: codes packed LSB first into sub-blocks of up to 255 bytes. */
    private static final class LzwWriter {
        private static final int HASH_SIZE = 8192;

        private final OutputStream out;
        private final int[] hashKeys = new int[HASH_SIZE];
        private final int[] hashCodes = new int[HASH_SIZE];
        private final byte[] block = new byte[255];
        private int blockLength;
        private int bitBuffer;
        private int bitCount;
        private int codeSize;
        private int nextCode;

        LzwWriter(OutputStream out) {
            this.out = out;
        }

        void encode(byte[] indices) throws IOException {
            int clearCode = 1 << MIN_CODE_SIZE;
            int endCode = clearCode + 1;
            reset(clearCode);
            writeCode(clearCode);
            int prefix = indices[0] & 0xFF;
            for (int i = 1; i < indices.length; i++) {
                int k = indices[i] & 0xFF;
                int key = (prefix << 8) | k;
                int found = find(key);
                if (found >= 0) {
                    prefix = found;
                    continue;
                }
                writeCode(prefix);
                growAfterWrite();
                if (nextCode < MAX_CODE) {
                    put(key, nextCode++);
                } else {
                    writeCode(clearCode);
                    reset(clearCode);
                }
                prefix = k;
            }
            writeCode(prefix);
            growAfterWrite();
            writeCode(endCode);
            if (bitCount > 0) {
                addByte(bitBuffer & 0xFF);
            }
            flushBlock();
            out.write(0);
        }

        private void reset(int clearCode) {
            java.util.Arrays.fill(hashKeys, -1);
            codeSize = MIN_CODE_SIZE + 1;
            nextCode = clearCode + 2;
        }

        /** The decoder widens its codes once its table reaches 1 << codeSize; stay in step. */
        private void growAfterWrite() {
            if (codeSize < 12 && nextCode >= (1 << codeSize)) {
                codeSize++;
            }
        }

        private int slot(int key) {
            return (key * 0x9E3779B1) >>> 19;
        }

        private int find(int key) {
            int i = slot(key);
            while (hashKeys[i] != -1) {
                if (hashKeys[i] == key) {
                    return hashCodes[i];
                }
                i = (i + 1) & (HASH_SIZE - 1);
            }
            return -1;
        }

        private void put(int key, int code) {
            int i = slot(key);
            while (hashKeys[i] != -1) {
                i = (i + 1) & (HASH_SIZE - 1);
            }
            hashKeys[i] = key;
            hashCodes[i] = code;
        }

        private void writeCode(int code) throws IOException {
            bitBuffer |= code << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                addByte(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }

        private void addByte(int b) throws IOException {
            block[blockLength++] = (byte) b;
            if (blockLength == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (blockLength > 0) {
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
        }
    }
}
