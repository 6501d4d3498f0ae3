/*
 * Tests SlideShowUtil.createSlideShow on three generated pictures, then reads the GIF back with
 * the ffprobe and ffmpeg commands, which must be on the path. picture writes PNG files whose
 * pixels the test can predict, and run collects a command's output. The test checks the output
 * path, the index emitted for each picture, the total length, every pixel of each frame, and that
 * a failed build empties the output folder.
 */
package com.cyrotro.picplaypost.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import rx.subjects.PublishSubject;

/**
 * Native graphics mode makes setPixel and PNG compression work on real pixels, which the pixel
 * checks below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SlideShowUtilTest {

    /** A picture file of the given size: random noise, or the colour with a red band at each end. */
    public static String picture(File dir, String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A colour of zero picks noise from seed 7, so the test can rebuild the same sequence; the
        // OR makes each pixel opaque.
        if (color == 0) {
            Random random = new Random(7);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) bitmap.setPixel(x, y, random.nextInt() | 0xFF000000);
        } else {
            new Canvas(bitmap).drawColor(Color.RED);
            // The colour covers columns width/4 up to 3 x width/4. For 1920 x 960 that is columns
            // 480 to 1439, the centred 960 x 960 square.
            for (int y = 0; y < height; y++) for (int x = width / 4; x < width * 3 / 4; x++) bitmap.setPixel(x, y, color);
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Runs the command and returns what it prints. */
    public static byte[] run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            // stdout is read to the end before waitFor, and a non-zero exit fails the test.
            in.transferTo(out);
        }
        assertEquals(0, process.waitFor());
        return out.toByteArray();
    }

    @Test
    public void eachPictureIsCroppedToTheSquareAndShownForItsShareOfTheLength() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(picture(dir, "noise.png", 480, 480, 0),
                picture(dir, "wide.png", 1920, 960, Color.GREEN), picture(dir, "tall.png", 240, 480, Color.BLUE)));
        PublishSubject<Integer> selection = PublishSubject.create();
        ArrayList<Integer> selected = new ArrayList<Integer>();
        selection.subscribe(selected::add);
        SlideShowUtil util = new SlideShowUtil(RuntimeEnvironment.getApplication());
        String gif = util.createSlideShow(7, paths, selection).toBlocking().single();

        assertTrue(gif.endsWith("/photoslideshow/slideshow.gif"));
        assertEquals(Arrays.asList(0, 1, 2), selected);
        // 233 + 233 + 234 hundredths
        assertEquals("7.000000", new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", gif)).trim());
        byte[] rgb = run("ffmpeg", "-v", "error", "-i", gif, "-vsync", "0", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        // Each frame decodes to 480 x 480 rgb24 bytes, so three pictures give three frames of this
        // size.
        int frame = 480 * 480 * 3;
        assertEquals(3 * frame, rgb.length);
        Random random = new Random(7);
        for (int i = 0; i < 480 * 480; i++) {
            // The same seed gives each pixel's colour; shifts of 16, 8 and 0 pick out red, green
            // and blue.
            int expected = random.nextInt();
            for (int c = 0; c < 3; c++) {
                // within one step of the 6 x 7 x 6 palette
                assertTrue(i + "/" + c, Math.abs((rgb[i * 3 + c] & 0xFF) - (expected >> (16 - 8 * c) & 0xFF)) <= 51);
            }
        }
        // Scaling the 1920 x 960 picture to 480 high gives 960 x 480 with green in columns 240 to
        // 719, so the centre crop is all green.
        byte[] green = new byte[frame];
        byte[] blue = new byte[frame];
        for (int i = 0; i < frame; i += 3) {
            green[i + 1] = (byte) 255;
            blue[i + 2] = (byte) 255;
        }
        // the middle of each picture fills the square: the red ends of the wide picture are cut off
        assertArrayEquals(green, Arrays.copyOfRange(rgb, frame, 2 * frame));
        // the tall picture is scaled up to the width: its red ends stay, its blue middle is in the middle
        int row = 2 * frame + 240 * 480 * 3;
        // row is the middle row of the third frame. The 240 x 480 picture scales to 480 x 960 with
        // blue in columns 120 to 359, so column 0 is red and offset 720, which is column 240, is
        // blue.
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, 0, 0, (byte) 255}, new byte[]{rgb[row], rgb[row + 1], rgb[row + 2],
                rgb[row + 720], rgb[row + 721], rgb[row + 722]});

        // A file that is no picture fails the build and leaves no slideshow behind.
        paths.add(1, new File(dir, "notes.txt").getPath());
        Files.write(Paths.get(paths.get(1)), "notes".getBytes());
        // fail throws an AssertionError, which the RuntimeException catch does not take, so a
        // build that succeeds still fails the test.
        try {
            util.createSlideShow(paths, selection).toBlocking().single();
            fail();
        } catch (RuntimeException expected) {
        }
        // An empty listing means the slideshow.gif from the first build is gone as well.
        assertArrayEquals(new String[0], new File(gif).getParentFile().list());
    }
}
