// Stand-in for the RenderScript ARGB to YUV 4:2:0 semi-planar converter: the same conversion (BT.601, limited range) in Java, into NV12.
package com.cyrotro.picplaypost.RenderScript;

import android.content.Context;
import android.graphics.Bitmap;

public class ArgbToYuv420PackedSemiPlanar {
    private final int width, height;
    private final int[] pixels;

    public ArgbToYuv420PackedSemiPlanar(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * Converts the top left width x height of the bitmap into out: the Y plane, then interleaved
     * U and V at half size.
     */
    public byte[] convert(byte[] out, Bitmap argb) {
        argb.getPixels(pixels, 0, width, 0, 0, width, height);
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = uv + (y / 2) * width + x;
                    out[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    public void destroy() {
    }
}
