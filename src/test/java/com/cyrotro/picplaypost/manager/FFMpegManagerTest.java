/*
 * Runs FFMpegManager's slideshow and stitch jobs against real ffmpeg output and checks each result
 * with ffprobe's duration and stream list. The support class's ffmpeg helpers generate the inputs
 * in the temp folder for each test. Each job is an Observable, and events collects its first item
 * or error synchronously. Failures are expected to arrive as IOException values through onError,
 * not as thrown exceptions.
 */
package com.cyrotro.picplaypost.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;

/**
 * The slideshow and the stitches, run through ffmpeg on pictures, a GIF and a clip the test makes.
 */
public class FFMpegManagerTest extends ImportTestSupport {

    @Test
    public void slideshowIsMadeAgainOverTheLastOneAndIsAnErrorWithoutPictures() throws Exception {
        FFMpegManager manager = new FFMpegManager();
        File dir = tmp.newFolder("slides");
        // The slideshow is rebuilt in the same folder after each added picture, from two pictures
        // on. With n pictures the expected length is n seconds; three pictures give "3.0 video". A
        // later run must therefore replace the earlier output rather than fail or add to it.
        for (int n = 1; n <= 3; n++) {
            picture("slides/img-" + n + ".jpg");
            if (n > 1) {
                assertEquals(n + ".0 video", probe((String) events(manager.makePhotosSlideShow(app, dir.getPath(), n)).get(0)));
            }
        }
        // An empty folder with a count of 0 must surface as an IOException through onError, which
        // events records as its first element.
        assertTrue(events(manager.makePhotosSlideShow(app, tmp.newFolder("none").getPath(), 0)).get(0) instanceof IOException);
    }

    @Test
    public void picturesAPictureAGifAndAClipAreEachStitchedIntoAVideo() throws Exception {
        FFMpegManager manager = new FFMpegManager();
        // Loaded before any stitch in this test; the slideshow test runs without it.
        manager.loadFfmpegIntoMemory(app);
        String to = tmp.newFolder("to").getPath();
        String from = tmp.getRoot().getPath();
        picture("to/image1.jpg");
        picture("to/image2.jpg");
        // Two stills named relative to the destination folder are stitched into a 0.1-second
        // silent video.
        assertEquals("0.1 video", probe(stitched(manager.stitchPhotosToVideo(app, to, Arrays.asList("image1.jpg", "image2.jpg")))));
        picture("photo.jpg");
        // A 1-second animated GIF at 10 fps from ffmpeg's test source.
        ffmpeg("anim.gif", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "1");
        clip("clip.mp4", 64, 48, 2);
        // A single photo is expected to become a 30-second silent video. The GIF keeps its
        // 1-second length, and the clip keeps its 2 seconds and its tone track.
        assertEquals("30.0 video", probe(stitched(manager.stitchPhotoToVideo(app, to, from, "photo.jpg"))));
        assertEquals("1.0 video", probe(stitched(manager.stitchGifs(app, to, from, "anim.gif"))));
        assertEquals("2.0 video audio", probe(stitched(manager.stitchVideos(app, to, from, "clip.mp4"))));
        // A name that doesn't exist in the source folder fails with IOException instead of
        // emitting a Uri.
        assertTrue(events(manager.stitchVideos(app, to, from, "missing.mp4")).get(0) instanceof IOException);
    }

    private void picture(String name) throws Exception {
        // One 320x240 frame of the test pattern, written by ffmpeg so it is a real JPEG.
        ffmpeg(name, "-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1");
    }

    /** What the job hands its subscriber: items and an error. The jobs run on the calling thread. */
    private static List<Object> events(Observable<?> job) {
        List<Object> events = new ArrayList<>();
        // onNext and onError append to the same list, so an error shows up as a Throwable element.
        // An empty list means the job completed without emitting.
        job.subscribe(events::add, events::add);
        return events;
    }

    private static String stitched(Observable<Uri> job) {
        // If the job failed, the first element is a Throwable and this cast throws, which stops
        // the test there.
        return ((Uri) events(job).get(0)).getPath();
    }
}
