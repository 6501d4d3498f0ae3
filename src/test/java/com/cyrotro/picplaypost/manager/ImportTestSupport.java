/*
 * Shared base for the import and ffmpeg tests. It provides a per-test temp folder and the
 * Robolectric application cast to ApplicationState. Helpers drive the editor and its picker, and a
 * loop idles the main looper until a condition holds. Wrappers around the system ffmpeg and
 * ffprobe create inputs and describe outputs; both must be on the PATH. register feeds
 * Robolectric's media shadows the answers for a file that no real decoder reads.
 */
package com.cyrotro.picplaypost.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The editor with a one-placeholder frame, the system picker, the media framework's answers for
 * clips the tests make with ffmpeg, and ffprobe to look at what the app wrote.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImportTestSupport {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();

    /** The editor on the first frame, its placeholder selected as after the user's tap. */
    protected ActivityController<FrameEditActivity> editor() {
        // The aspect ratio and frame index are set before the activity is built, so it opens on
        // frame 0.
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioByIndex(app, 0));
        app.setCurrentFrameIndex(0);
        ActivityController<FrameEditActivity> editor = Robolectric.buildActivity(FrameEditActivity.class).setup();
        app.getFrameInstance().setSelectedPlaceholder(0);
        return editor;
    }

    /** Chooses the editor's menu item, then the file in the picker it opens. */
    protected static void pick(Activity editor, int item, String type, File file) {
        shadowOf(editor).clickMenuItem(item);
        // The click must have started an activity for result. Its action and MIME type are checked
        // before a result is fed back.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " " + type, request.getAction() + " " + request.getType());
        // Returns RESULT_OK with a file Uri as the picked content.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the UI thread until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 1200 rounds of 50 ms give a limit of about 60 seconds. The looper is idled before each
        // check so that posted UI work, such as a toast, has already run.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    protected File ffmpeg(String name, String... args) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // -y lets names be reused, and -loglevel error keeps the inherited console output short.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        command.add(out.getPath());
        // inheritIO sends ffmpeg's output to the test console; a nonzero exit fails the assertion.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return out;
    }

    /** A clip with a test picture and a tone. */
    protected File clip(String name, int w, int h, int seconds) throws Exception {
        // 25 fps H.264 in yuv420p with an AAC sine tone, cut to the given seconds by -t.
        return ffmpeg(name, "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=25", "-f", "lavfi", "-i", "sine",
                "-t", String.valueOf(seconds), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
    }

    /** What the media framework tells of the file: tracks, a decoder, duration, size, a frame a second. */
    protected static void register(String path, String audioMime, long ms, int w, int h) {
        // The shadows key their answers on this data source, so the path must match the Uri the
        // app later opens.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path)));
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", w, h);
        // The video track is added first and the audio second, so audio is track index 1.
        ShadowMediaExtractor.addTrack(source, video, new byte[0]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(audioMime, 44100, 1), new byte[0]);
        // Registers an H.264 decoder advertising a YUV420 semi-planar colour format, so a decoder
        // lookup for the video track succeeds.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.h264.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(w));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(h));
        // One frame per started second: 5000 ms and 4500 ms both give frames at 0 through 4 s,
        // five in all.
        for (long s = 0; s * 1000 < ms; s++) {
            ShadowMediaMetadataRetriever.addFrame(source, s * 1000000, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }
    }

    /** ffprobe's "duration" and the stream types of the file, e.g. "3.000 video audio". */
    protected static String probe(String path) throws Exception {
        // With nw=1:nk=1 ffprobe prints bare values one per line: each stream's codec_type, then
        // the format duration last, which is the order the parsing below relies on.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type",
                "-of", "default=nw=1:nk=1", path).start();
        String[] lines = new String(p.getInputStream().readAllBytes()).trim().split("\n");
        p.waitFor();
        // The last line is the duration rounded to one decimal, e.g. "2.023" becomes "2.0". The
        // stream types follow in file order.
        StringBuilder out = new StringBuilder(String.format("%.1f", Double.parseDouble(lines[lines.length - 1])));
        for (int i = 0; i < lines.length - 1; i++) {
            out.append(' ').append(lines[i]);
        }
        return out.toString();
    }
}
