/*
 * Decodes a whole GIF while the object is built. It first reads the stream fully into memory and
 * then walks the blocks in order. A graphic control extension sets the delay, disposal and
 * transparent index for the next image only. Each image is LZW-decoded and painted onto a canvas
 * that persists across frames. A bitmap is then taken of the canvas and the disposal is applied.
 * The accessor methods only index the stored lists, and getFrame records the index that
 * getCurrentFrame returns.
 */
package com.cyrotro.picplaypost.gifhandler;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF file (GIF87a/89a: colour tables, LZW image data, interlacing, transparency and the
 * disposal methods) into a full-size bitmap per frame. A frame without a delay shows for 100 ms,
 * as browsers do.
 */
public class GifDecoder implements GifInterface {
    private final byte[] data;
    private int pos;
    private final int width, height;
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int current;

    public GifDecoder(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // A read that returns 0 or -1 ends the copy.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        data = bytes.toByteArray();
        // 13 bytes are the 6-byte signature and version plus the 7-byte screen descriptor. The
        // version bytes are not checked.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Not a GIF file");
        }
        pos = 6;
        width = u16();
        height = u16();
        int packed = u8();
        // Skips the background colour index and the pixel aspect byte.
        pos += 2;
        // The table holds 2 << (low 3 bits) entries of 3 bytes each. For example, bits 7 give 256
        // colours and bits 0 give 2.
        int[] globalColors = (packed & 0x80) != 0 ? colors(2 << (packed & 7)) : null;
        int[] canvas = new int[width * height];
        int delay = 0, disposal = 0, transparent = -1;
        while (pos < data.length) {
            int block = u8();
            if (block == 0x21) {
                int label = u8();
                if (label == 0xF9) {
                    pos++;
                    int flags = u8();
                    // The delay is stored in hundredths of a second, so 5 becomes 50 ms.
                    delay = u16() * 10;
                    int index = u8();
                    // The disposal method sits in bits 2 to 4, and the transparency flag sits in
                    // bit 0.
                    disposal = (flags >> 2) & 7;
                    transparent = (flags & 1) != 0 ? index : -1;
                }
                // Skips the rest of the extension's sub-blocks up to the terminator.
                subBlocks(null);
            } else if (block == 0x2C) {
                int x = u16(), y = u16(), w = u16(), h = u16();
                packed = u8();
                // A local table replaces the global one for this image only.
                int[] colors = (packed & 0x80) != 0 ? colors(2 << (packed & 7)) : globalColors;
                int minCodeSize = u8();
                ByteArrayOutputStream lzw = new ByteArrayOutputStream();
                subBlocks(lzw);
                byte[] pixels = lzw(lzw.toByteArray(), minCodeSize, w * h);
                // Disposal 3 restores the canvas to how it was before this image, so a copy is
                // taken first.
                int[] before = disposal == 3 ? canvas.clone() : null;
                for (int row = 0; row < h; row++) {
                    int line = (packed & 0x40) != 0 ? interlacedRow(row, h) : row;
                    for (int col = 0; col < w; col++) {
                        int index = pixels[row * w + col] & 0xFF;
                        int cx = x + col, cy = y + line;
                        // A transparent index, an index past the table or a pixel outside the
                        // canvas leaves the previous canvas pixel in place.
                        if (index != transparent && colors != null && index < colors.length && cx < width && cy < height) {
                            canvas[cy * width + cx] = colors[index];
                        }
                    }
                }
                // The bitmap copies the canvas, so later changes to the canvas do not alter frames
                // already stored.
                frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                delays.add(delay > 0 ? delay : 100);
                // Disposal 2 clears the image's rectangle to 0, which is fully transparent.
                if (disposal == 2) {
                    for (int cy = y; cy < Math.min(y + h, height); cy++) {
                        for (int cx = x; cx < Math.min(x + w, width); cx++) {
                            canvas[cy * width + cx] = 0;
                        }
                    }
                } else if (before != null) {
                    canvas = before;
                }
                // The control values apply to this one image, so they are reset.
                delay = 0;
                disposal = 0;
                transparent = -1;
            } else {
                // The trailer byte 0x3B, or any unknown block, ends parsing.
                break;
            }
        }
        if (frames.isEmpty()) {
            throw new IOException("GIF has no frames");
        }
    }

    @Override
    public Point getSize() {
        return new Point(width, height);
    }

    @Override
    public int getFrameCount() {
        return frames.size();
    }

    @Override
    public int getFrameDelay(int index) {
        return delays.get(index);
    }

    @Override
    public Bitmap getFrame(int index) {
        current = index;
        return frames.get(index);
    }

    @Override
    public Bitmap getCurrentFrame() {
        return frames.get(current);
    }

    private int u8() {
        // Past the end it returns 0 without advancing, so truncated data ends the sub-block and
        // main loops.
        return pos < data.length ? data[pos++] & 0xFF : 0;
    }

    private int u16() {
        return u8() | (u8() << 8);
    }

    private int[] colors(int count) {
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return colors;
    }

    private void subBlocks(ByteArrayOutputStream out) {
        int size;
        // Stops at the 0 terminator or at a block that would run past the data.
        while ((size = u8()) > 0 && pos + size <= data.length) {
            if (out != null) {
                out.write(data, pos, size);
            }
            pos += size;
        }
    }

    /**
     * Rows of an interlaced image come in four passes: every 8th from 0, every 8th from 4, every
     * 4th from 2, every 2nd from 1.
     */
    private static int interlacedRow(int row, int h) {
        int[] starts = {0, 4, 2, 1}, steps = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            int count = (h - starts[pass] + steps[pass] - 1) / steps[pass];
            if (row < count) {
                return starts[pass] + row * steps[pass];
            }
            row -= count;
        }
        return 0;
    }

    /**
     * Variable-length LZW with clear and end codes, codes read from the least significant bit.
     */
    private static byte[] lzw(byte[] in, int minCodeSize, int count) {
        byte[] out = new byte[count];
        // With minCodeSize 8, clear is 256, end is 257 and the first free code is 258.
        int clear = 1 << minCodeSize, end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        // next is the next free table slot; old is the previous code, or -1 right after a clear.
        int codeSize = minCodeSize + 1, next = clear + 2, old = -1, first = 0;
        int bits = 0, datum = 0, n = 0;
        for (int i = 0; n < count; ) {
            if (bits < codeSize) {
                if (i == in.length) {
                    break;
                }
                datum |= (in[i++] & 0xFF) << bits;
                bits += 8;
                continue;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            // The first code after a clear is a single root value, emitted as it is.
            if (old == -1) {
                out[n++] = suffix[code];
                old = first = code;
                continue;
            }
            int in0 = code, sp = 0;
            // A code not yet in the table stands for old's string plus that string's first byte.
            if (code >= next) {
                stack[sp++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain back to a root, pushing the suffixes in reverse order.
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[sp++] = (byte) first;
            // The table tops out at 4096 entries; after that no codes are added until a clear.
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = (byte) first;
                next++;
                // The code width grows once next reaches 2^codeSize, up to 12 bits.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = in0;
            while (sp > 0 && n < count) {
                out[n++] = stack[--sp];
            }
        }
        // Pixels that the data never reached stay 0, which is colour index 0.
        return out;
    }
}
