/*
 * Builds an animated GIF on a computation thread: each picture path is decoded, scaled and
 * centre-cropped to a square bitmap, ordered-dithered to a fixed 252-colour palette,
 * LZW-compressed and appended as one frame. createSlideShow writes header, frames and trailer in
 * that order into a temporary file, then renames it to the final name. Frame delays split the
 * length among the pictures, and the selection subject hears of each frame once it is written.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;

import com.cyrotro.picplaypost.PicPlayPostModule;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Builds a looping slideshow GIF of pictures into the slideshow folder as "slideshow.gif": square
 * frames, cropped from each picture's middle, each shown for an equal share of the length.
 */
public class SlideShowUtil {

    /**
     * Seconds the whole GIF lasts when the caller gives no length.
     */
    private static final int DEFAULT_LENGTH_SECS = 15;
    /**
     * Side in pixels of every frame; the header, each image descriptor and the pixel buffers all
     * use it.
     */
    private static final int SIZE = 480;
    // A 4x4 ordered-dither matrix; the palette is 6 reds x 7 greens x 6 blues.
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    private final OnlineContentCachingUtil cachingUtil;

    public SlideShowUtil(Context context) {
        cachingUtil = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(context, Environment.getExternalStorageDirectory().getPath());
    }

    public Observable<String> createSlideShow(ArrayList<String> photoPaths, PublishSubject<Integer> selectionSubject) {
        return createSlideShow(DEFAULT_LENGTH_SECS, photoPaths, selectionSubject);
    }

    /**
     * Emits the GIF's path. The selection subject gets the index of each picture as it is added.
     * The GIF is written under another name first, so the folder never holds a half-made ".gif",
     * and the previous GIF is removed first, so a failed build leaves none.
     */
    public Observable<String> createSlideShow(final int lengthSecs, final ArrayList<String> photoPaths, final PublishSubject<Integer> selectionSubject) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Any failure, from the folder, decoding or writing, ends in onError, and nothing
                // is emitted before the file has its final name.
                try {
                    File dir = new File(cachingUtil.getSlideshowDir());
                    // mkdirs returns false when the folder already exists; a folder that cannot be
                    // made shows up as an IOException from createTempFile.
                    dir.mkdirs();
                    File gif = new File(dir, "slideshow.gif");
                    gif.delete();
                    File part = File.createTempFile("slideshow", ".part", dir);
                    try {
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(part));
                        try {
                            writeHeader(out);
                            int count = photoPaths.size();
                            for (int i = 0; i < count; i++) {
                                // Delays are in 1/100 s and add up to the exact length.
                                int delay = lengthSecs * 100 * (i + 1) / count - lengthSecs * 100 * i / count;
                                // With 15 s and 7 pictures the delays are 214, 214, 214, 215, 214,
                                // 214, 215, summing to 1500; an empty list skips the loop and
                                // writes a GIF with no frames.
                                writeFrame(out, frame(photoPaths.get(i)), delay);
                                // Sent on the computation thread after the frame is written, so
                                // subscribers see each finished index in order.
                                selectionSubject.onNext(i);
                            }
                            out.write(0x3B);
                        } finally {
                            // Closing flushes the buffer; the rename must come after it so the GIF
                            // holds all its bytes.
                            out.close();
                        }
                        if (!part.renameTo(gif)) {
                            throw new IOException("Could not write " + gif);
                        }
                    } finally {
                        // After a successful rename the temp name no longer exists; after a
                        // failure this removes the partial file.
                        part.delete();
                    }
                    subscriber.onNext(gif.getPath());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * The picture scaled to cover a SIZE x SIZE square, centred.
     */
    private static Bitmap frame(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds gives the size for a sample factor that keeps the shorter side
        // at or above SIZE: 3000 / 480 gives 6, and 3000 / 6 is 500. An unreadable file leaves a
        // negative width, the factor falls back to 1, and the second decode returns null.
        options.inJustDecodeBounds = true;
        decode(path, options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / SIZE);
        options.inJustDecodeBounds = false;
        Bitmap picture = decode(path, options);
        if (picture == null) {
            throw new IOException("Not a picture: " + path);
        }
        // The shorter side is scaled to exactly SIZE so the square is covered; the translate
        // splits the longer side's overhang, e.g. 640x480 gives scale 1 and a left shift of 80.
        float scale = (float) SIZE / Math.min(picture.getWidth(), picture.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((SIZE - picture.getWidth() * scale) / 2, (SIZE - picture.getHeight() * scale) / 2);
        Bitmap frame = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The decoded picture is freed at once; the returned frame is freed later by writeFrame.
        picture.recycle();
        return frame;
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static void writeHeader(OutputStream out) throws IOException {
        // A SIZE x SIZE screen, then a 256-entry global colour table: entry i holds red i / 42,
        // green i / 6 % 7 and blue i % 6, each spread to 0..255, and entries 252 to 255 are black.
        // writeFrame builds its indices in the same order.
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(out, SIZE);
        writeShort(out, SIZE);
        out.write(new byte[]{(byte) 0xF7, 0, 0});
        for (int i = 0; i < 256; i++) {
            boolean used = i < 252;
            // E.g. entry 251 has levels 5, 6, 5 and is white; entry 0 is black.
            out.write(used ? i / 42 * 255 / 5 : 0);
            out.write(used ? i / 6 % 7 * 255 / 6 : 0);
            out.write(used ? i % 6 * 255 / 5 : 0);
        }
        // Loops for ever.
        out.write(new byte[]{0x21, (byte) 0xFF, 11});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[]{3, 1, 0, 0, 0});
    }

    private static void writeFrame(OutputStream out, Bitmap frame, int delay) throws IOException {
        int[] argb = new int[SIZE * SIZE];
        frame.getPixels(argb, 0, SIZE, 0, 0, SIZE, SIZE);
        // The bitmap is recycled once its pixels are copied, so the caller must not use it
        // afterwards.
        frame.recycle();
        byte[] pixels = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // The threshold comes from the 4x4 matrix by row and column modulo 4, so neighbouring
            // pixels of one colour round to different levels.
            int t = BAYER[(i / SIZE & 3) << 2 | (i % SIZE & 3)];
            int c = argb[i];
            // The index is (r * 7 + g) * 6 + b, matching the palette order; the alpha byte is
            // ignored.
            pixels[i] = (byte) ((level(c >> 16 & 0xFF, 6, t) * 7 + level(c >> 8 & 0xFF, 7, t)) * 6 + level(c & 0xFF, 6, t));
        }
        // Graphic control extension: 4 data bytes, no disposal or transparency flags, then the
        // delay in hundredths.
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        writeShort(out, delay);
        // Transparent index and block end, then an image descriptor at 0, 0; the zero written
        // after the size means no local table and no interlace.
        out.write(new byte[]{0, 0, 0x2C, 0, 0, 0, 0});
        writeShort(out, SIZE);
        writeShort(out, SIZE);
        out.write(0);
        writeLzw(out, pixels);
    }

    private static int level(int value, int levels, int threshold) {
        // Rounds value * (levels - 1) / 255 with the threshold adding up to 15/16 of a step, so
        // the result stays in 0..levels - 1; for 128 and 6 levels, threshold 0 gives 2 and
        // threshold 15 gives 3.
        return (value * (levels - 1) * 16 + threshold * 255 + 127) / (255 * 16);
    }

    /**
     * GIF's variable-length LZW with 8-bit pixels, in sub-blocks of at most 255 bytes.
     */
    private static void writeLzw(OutputStream out, byte[] pixels) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
        // Codes 256 and 257 are clear and end of information, so new strings start at 258.
        int next = 258;
        int bits = 9;
        // The stream opens with a clear code, preloaded as 9 bits; bits leave least significant
        // first.
        long buffer = 256;
        int buffered = 9;
        // pixels must not be empty; each frame here has SIZE * SIZE of them.
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i <= pixels.length; i++) {
            // The key packs the current code and the next pixel; -1 past the end is never in the
            // table, so the last string is always emitted.
            int key = i < pixels.length ? prefix << 8 | pixels[i] & 0xFF : -1;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            // No longer a match: the string so far goes out as one code at the current width.
            buffer |= (long) prefix << buffered;
            buffered += bits;
            // The width grows once the next free code no longer fits, capped at 12 bits; e.g. when
            // next reaches 512, later codes take 10 bits.
            if (next == 1 << bits && bits < 12) {
                bits++;
            }
            if (i == pixels.length) {
                // End of information.
                buffer |= 257L << buffered;
                buffered += bits;
            } else if (next < 4096) {
                table.put(key, next++);
            } else {
                // The table is full: a clear code starts it again.
                buffer |= 256L << buffered;
                buffered += bits;
                table.clear();
                next = 258;
                bits = 9;
            }
            // Whole bytes leave as soon as they are complete, so fewer than 32 bits ever wait in
            // the buffer.
            for (; buffered >= 8; buffered -= 8) {
                data.write((int) buffer);
                buffer >>>= 8;
            }
            prefix = i < pixels.length ? pixels[i] & 0xFF : 0;
        }
        // Leftover bits are zero-padded into one last byte.
        if (buffered > 0) {
            data.write((int) buffer);
        }
        byte[] bytes = data.toByteArray();
        // Minimum code size 8 for 8-bit indices, then length-prefixed sub-blocks; e.g. 600 bytes
        // become blocks of 255, 255 and 90.
        out.write(8);
        for (int start = 0; start < bytes.length; start += 255) {
            int length = Math.min(255, bytes.length - start);
            out.write(length);
            out.write(bytes, start, length);
        }
        out.write(0);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        // Little-endian 16 bits: 480 becomes 0xE0, 0x01.
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }
}
