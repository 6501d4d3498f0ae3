package com.cyrotro.picplaypost.RenderScript;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Checks rearrangeTiles against frames tiled per the public 64x32 Z-flip-Z layout: tile columns
 * counted on the 128-byte aligned width, pairs of tile rows stored Z / flipped Z, an odd last tile
 * row stored linearly, and the CbCr plane starting at the 8 KiB aligned luma size.
 */
public class TileToNV12Test {

    /** Storage index of tile (x, y) in a plane of cols x rows tiles. */
    private static int tilePos(int x, int y, int cols, int rows) {
        int pos = x + (y & ~1) * cols;
        if ((y & 1) != 0) {
            return pos + (x & ~3) + 2;
        }
        return (rows & 1) == 0 || y != rows - 1 ? pos + ((x + 2) & ~3) : pos;
    }

    /** Tiles the w-byte, lines-line plane of pic at picOff into src at base. */
    private static void tile(byte[] pic, int picOff, int w, int lines, byte[] src, int base) {
        int cols = (w + 127) / 128 * 2;
        for (int y = 0; y < lines; y++) {
            for (int x = 0; x < w; x++) {
                int pos = tilePos(x >> 6, y >> 5, cols, (lines + 31) / 32);
                src[base + pos * 2048 + (y & 31) * 64 + (x & 63)] = pic[picOff + y * w + x];
            }
        }
    }

    private static void check(int w, int h) {
        Random random = new Random(w * h);
        int cols = (w + 127) / 128 * 2;
        int uvBase = (cols * ((h + 31) / 32) * 2048 + 8191) & -8192;
        byte[] nv12 = new byte[w * h * 3 / 2];
        // Padding in the tiles is noise, so reading it shows as a wrong byte.
        byte[] src = new byte[uvBase + cols * ((h / 2 + 31) / 32) * 2048];
        random.nextBytes(nv12);
        random.nextBytes(src);
        tile(nv12, 0, w, h, src, 0);
        tile(nv12, w * h, w, h / 2, src, uvBase);
        // The size the converter asks for: the chroma lines rounded up to 64.
        byte[] dst = new byte[w * h + w * ((h / 2 + 63) & -64)];
        new YUV420PackedSemiPlanar64x32Tile2m8kaToNV12(w, h).rearrangeTiles(src, dst);
        assertArrayEquals(w + "x" + h, nv12, Arrays.copyOf(dst, nv12.length));
    }

    /** 720 lines leave a last luma tile row of one macroblock row; dst is the stated size. */
    @Test
    public void shortLastLumaTileRow() {
        check(1280, 720);
    }

    /** Odd 64-byte tile-column counts: the stride holds one more (padding) tile column. */
    @Test
    public void oddTileColumnCount() {
        check(960, 540);
        check(320, 240);
    }

    /** Widths whose last tile column is padding or that end inside a macroblock. */
    @Test
    public void widthsEndingInsideATile() {
        check(1440, 1080);
        check(1080, 1920);
    }
}
