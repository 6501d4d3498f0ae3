/*
 * Drives RenderManager's pre-API-18 render and its sound steps with SDK_INT forced to 17. Clips
 * are placed in the frame, and their sidecar AAC tracks and a soundtrack are generated with the
 * system ffmpeg. installFfmpeg supplies the ffmpeg the app runs and returns a log file that the
 * tests read for the commands issued. Assertions check that log, the ffprobe output of results,
 * and the band-passed loudness of chosen frequencies. The sound threads run directly on the test
 * thread, taking the factory, input info and manager that sounds() builds; @After restores
 * SDK_INT.
 */
package com.cyrotro.picplaypost.manager;

import static com.cyrotro.picplaypost.ShareTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.SharePickerActivity;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

/** The render of API 16-17: GL capture, colour conversion and encoder are stand-ins; sound and mux are the app's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderManagerCompatTest {

    private static String name(PPPPlaceholderInstance placeholder) {
        // The media file's name without ".ppp"; sidecar paths and the expected log entries are
        // built from it.
        return new File(placeholder.getMedia().getPath()).getName().replace(".ppp", "");
    }

    /** The clip's sound where the compat import leaves it. */
    private static void sidecar(PPPPlaceholderInstance placeholder, int hz, int ms) throws Exception {
        // A stereo 32k AAC pure tone, so level can pick it out by frequency; ms / 1000.0 keeps
        // fractions, so 1600 becomes 1.6.
        ffmpeg("-f", "lavfi", "-i", "sine=f=" + hz + ":d=" + ms / 1000.0, "-ac", "2", "-c:a", "aac", "-b:a", "32k",
                KUtils.audioDir + name(placeholder) + ".aac");
    }

    /** A clip the render only knows by name and length. */
    private static void clip(PPPPlaceholderInstance placeholder, int ms) throws Exception {
        // An empty file that nothing decodes; only its name and the trim end matter to the render.
        File file = ImageFileUtils.createMediaFile(app());
        file.createNewFile();
        ImportVideoInfo info = new ImportVideoInfo();
        // Only the trim end is set, so the clip runs from the default start to ms.
        info.setTrimEndMs(ms);
        placeholder.getProject().getMediaHandler().applyTrimmedVideo(app(), info, file.getPath());
    }

    private static SongInfo song(int startMs, int lengthMs) throws Exception {
        SongInfo song = new SongInfo();
        // The song file is always a 4-second 300 Hz tone. startMs and lengthMs choose the section
        // that is used, and the loop test later raises the length to 4000.
        song.setPath(new File(app().getCacheDir(), "song.m4a").getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=f=300:d=4", "-c:a", "aac", song.getPath());
        song.setDuration(lengthMs);
        song.setStartMs(startMs);
        app().getMediaCache().setSoundtrack(song);
        return song;
    }

    /** Mean loudness in dB of the sound near the frequency, from the second given on. */
    private static double level(String path, int hz, double from) throws Exception {
        // Seeks to from, keeps a narrow band (Q 30) around hz and reads volumedetect's mean.
        // Stderr is merged into stdout because ffmpeg prints those statistics there.
        Process process = new ProcessBuilder("ffmpeg", "-ss", String.valueOf(from), "-i", path, "-af",
                "bandpass=f=" + hz + ":width_type=q:w=30,volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
        process.waitFor();
        // Takes the number after "mean_volume:". Without a match the whole text remains and
        // parseDouble throws.
        return Double.parseDouble(out.replaceAll("(?s).*mean_volume: (-?[\\d.]+) dB.*", "$1"));
    }

    @After
    public void restoreSdkLevel() {
        // Resets to the API level the test runs under, since several tests lower it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    @Test
    public void twoClipsWithLoopedSoundtrackRenderToPlayableVideo() throws Exception {
        PPPFrameInstance frame = frame();
        putClip(frame.getPlaceholder(0), 1600, 440);
        putClip(frame.getPlaceholder(1), 2000, 880);
        // The sidecars carry 440 and 880 Hz tones, matching the 1.6 s and 2 s clips, and the
        // render is expected to last 2.0 s.
        sidecar(frame.getPlaceholder(0), 440, 1600);
        sidecar(frame.getPlaceholder(1), 880, 2000);
        // A 700 ms section starting at 0.5 s, shorter than the render, so it has to loop.
        song(500, 700);
        File log = installFfmpeg();
        installApp("com.tencent.mm", "WeChat");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);

        SharePickerActivity picker = Robolectric.buildActivity(SharePickerActivity.class).setup().get();
        // The share grid turns visible once rendering is done; the wait is limited to 60 seconds.
        waitFor(() -> picker.findViewById(R.id.idSPGridView).getVisibility() == View.VISIBLE, 60000);
        assertEquals("Rendering video 100%", ((TextView) picker.findViewById(R.id.idPSTextView)).getText().toString());
        String video = PPPShareFileUtils.getSharePath();
        String[] streams = probe(video).split(" ");
        // Each stream gives its type, and video also gives width and height, so indexes 3 and 5
        // hold the video and audio durations.
        assertEquals("video 640 480 audio", streams[0] + " " + streams[1] + " " + streams[2] + " " + streams[4]);
        assertEquals(2.0, Double.parseDouble(streams[3]), 0.1);
        assertEquals(2.0, Double.parseDouble(streams[5]), 0.15);
        // Three inputs are mixed: both sidecars and the looped soundtrack.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("amix=inputs=3"));
        for (int hz : new int[]{440, 880, 300}) {
            // Each tone must stand at least 15 dB above the 2000 Hz band, where none of the
            // sources lie, so the comparison is against the background.
            assertTrue(hz + " Hz", level(video, hz, 0) > level(video, 2000, 0) + 15);
        }
        // From 1.4 s on, two full passes of the 0.7 s section have already played, so the 300 Hz
        // tone is only there if the section loops.
        assertTrue("soundtrack loops", level(video, 300, 1.4) > level(video, 2000, 1.4) + 15);
        // The render must leave the clip's sidecar in place after reading it.
        assertTrue("sidecars stay", new File(KUtils.audioDir + name(frame.getPlaceholder(0)) + ".aac").exists());
    }

    /** A long ffmpeg log, or leaving the share screen during the render, leaves no render thread waiting. */
    @Test
    public void longFfmpegLogAndCancelledRenderLeaveNoThreadWaiting() throws Exception {
        String sound = new File(app().getCacheDir(), "long.aac").getPath();
        // -debug_ts notes every packet on stderr, far more than a pipe holds.
        Thread run = new Thread(() -> new RenderManager().runCommand(new String[]{"ffmpeg", "-y", "-debug_ts", "-f", "lavfi", "-i", "sine=d=3", sound}));
        run.start();
        run.join(30000);
        // A thread still alive after 30 seconds counts as a stall.
        assertFalse("ffmpeg run stalled", run.isAlive());

        putClip(frame().getPlaceholder(0), 1600, 440);
        installFfmpeg();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        // Building the picker starts the SDK 17 render.
        ActivityController<SharePickerActivity> picker = Robolectric.buildActivity(SharePickerActivity.class).setup();
        // The main thread stands still from here, so no frame is captured: the encoder empties its queue.
        assertTrue("encoder waits", encoderWaits(true));
        // Destroying the activity must end the render and release the thread waiting on the queue.
        picker.destroy();
        assertTrue("encoder ended", encoderWaits(false));
    }

    /** Whether a render thread waits on its frame queue, the same for 200 ms, within 20 s; the main thread does not run. */
    private static boolean encoderWaits(boolean waits) throws InterruptedException {
        for (int i = 0, same = 0; i < 1000; i++) {
            // Stacks of all live threads are scanned, and a thread counts when its stack names
            // both RenderManager and LinkedBlockingQueue.
            boolean found = Thread.getAllStackTraces().values().stream().map(Arrays::toString)
                    .anyMatch(stack -> stack.contains("RenderManager") && stack.contains("LinkedBlockingQueue"));
            // same counts consecutive polls that agree with waits and resets to 0 on any
            // disagreement, so one passing state doesn't count.
            same = found == waits ? same + 1 : 0;
            if (same == 10) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Built by sounds() and passed to the sound threads and generateLoopingSound.
     */
    private RenderManager manager;
    private GLFrameInputInfo info;
    private GLVideoFactory factory;
    /**
     * Held as a WeakReference because generateLoopingSound takes one.
     */
    private WeakReference<Activity> activity;

    private String sounds(PPPFrameInstance frame, boolean concat) throws Exception {
        app().getApplicationCache().setPlaySequentially(concat);
        activity = new WeakReference<Activity>(Robolectric.buildActivity(FrameEditActivity.class).setup().get());
        factory = new GLVideoFactory(activity.get(), frame, false, false, false);
        info = factory.createFrameInputInfo();
        manager = new RenderManager();
        File log = installFfmpeg();
        // Deleting the log leaves in it only the commands run after this point.
        log.delete();
        return log.getPath();
    }

    /** Concat mode keeps a muted clip's place with its silenced copy and fills a soundless clip with quiet_sound. */
    @Test
    public void concatJoinsEveryClipInOrder() throws Exception {
        app().setCurrentAspectRatio(FrameUtils.getAspectRatioByIndex(app(), 1));
        // Frame 3 of aspect ratio 1 is used with three placeholders, indexes 0 to 2.
        app().setCurrentFrameIndex(3);
        PPPFrameInstance frame = app().getFrameInstance();
        for (int i = 0; i < 3; i++) {
            clip(frame.getPlaceholder(i), 1000);
        }
        // Volume 0 mutes the first clip, though its sidecar still exists.
        frame.getPlaceholder(0).getMedia().setVolume(0);
        sidecar(frame.getPlaceholder(0), 440, 1000);
        sidecar(frame.getPlaceholder(1), 880, 1000);
        String log = sounds(frame, true);
        // run() is called directly, so the thread's work is finished before the log is read.
        new RenderManager.ConcatSoundsThread(manager, info, factory, activity.get()).run();
        // The concat list keeps clip order: the muted clip's copy from adjustedAudioDir, the
        // second clip's own sidecar, then quiet_sound.aac for the third clip, which has no
        // sidecar.
        assertTrue(new String(Files.readAllBytes(new File(log).toPath())).contains("concat:" + KUtils.adjustedAudioDir + name(frame.getPlaceholder(0))
                + ".aac|" + KUtils.audioDir + name(frame.getPlaceholder(1)) + ".aac|" + app().getFilesDir() + "/quiet_sound.aac"));
        // Three 1-second clips joined give about 3 seconds in mixed.aac.
        assertEquals(3.0, soundSeconds(KUtils.audioDir + "mixed.aac"), 0.25);
    }

    /** Mixing leaves a muted clip out; a single sound is copied, two are mixed. */
    @Test
    public void mixLeavesMutedClipsOutAndCopiesASingleSound() throws Exception {
        PPPFrameInstance frame = frame();
        clip(frame.getPlaceholder(0), 1000);
        clip(frame.getPlaceholder(1), 1000);
        frame.getPlaceholder(0).getMedia().setVolume(0);
        sidecar(frame.getPlaceholder(0), 440, 1000);
        sidecar(frame.getPlaceholder(1), 880, 1500);
        String log = sounds(frame, false);
        new RenderManager.JoinSoundsThread(manager, info, factory, activity.get()).run();
        // With the first clip muted only one sound remains, so no amix runs and mixed.aac must be
        // a byte-for-byte copy of the second sidecar.
        assertFalse(new String(Files.readAllBytes(new File(log).toPath())).contains("amix"));
        assertArrayEquals(Files.readAllBytes(new File(KUtils.audioDir + name(frame.getPlaceholder(1)) + ".aac").toPath()),
                Files.readAllBytes(new File(KUtils.audioDir + "mixed.aac").toPath()));

        // At volume 60 the first clip's sound is read from adjustedAudioDir and mixed with the
        // second clip's sidecar.
        frame.getPlaceholder(0).getMedia().setVolume(60);
        new RenderManager.JoinSoundsThread(manager, info, factory, activity.get()).run();
        String commands = new String(Files.readAllBytes(new File(log).toPath()));
        assertTrue(commands.contains("-i " + KUtils.adjustedAudioDir + name(frame.getPlaceholder(0)) + ".aac -i "
                + KUtils.audioDir + name(frame.getPlaceholder(1)) + ".aac -filter_complex amix=inputs=2"));
    }

    /** The section is cut to its length and joined enough times to cover the render, then cut to it. */
    @Test
    public void loopedSoundtrackCoversTheRender() throws Exception {
        PPPFrameInstance frame = frame();
        clip(frame.getPlaceholder(0), 2500);
        SongInfo song = song(500, 1000);
        String log = sounds(frame, false);
        String looped = manager.generateLoopingSound(app(), activity, factory);
        String commands = new String(Files.readAllBytes(new File(log).toPath()));
        // The 1-second section is cut from 0.5 s, then joined four times and cut to the 2.5 s
        // render.
        assertTrue(commands.contains("-ss 00:00:00.500 -i " + looped + " -t 00:00:01.000 "));
        assertTrue(commands.contains("-i concat:" + looped + "|" + looped + "|" + looped + "|" + looped + " -t 00:00:02.500 "));
        assertEquals(2.5, soundSeconds(looped), 0.1);

        // A 4-second section already covers 2.5 s, so it is cut straight to 2.5 s into temp.aac.
        song.setDuration(4000);
        new File(log).delete();
        manager.generateLoopingSound(app(), activity, factory);
        assertTrue(new String(Files.readAllBytes(new File(log).toPath())).contains("-t 00:00:02.500 -strict -2 " + KUtils.audioDir + "temp.aac"));
    }

    /** A limited render fades out over its last three seconds. */
    @Test
    public void limitedRenderFadesOutBeforeItsEnd() throws Exception {
        PPPFrameInstance frame = frame();
        clip(frame.getPlaceholder(0), 8000);
        sidecar(frame.getPlaceholder(0), 440, 1000);
        String log = sounds(frame, false);
        info.setDurationLimited(true);
        // A 6-second limit on an 8-second clip: the fade-out starts at 6 − 3 = 3 s and lasts 3 s,
        // after a 3-second fade-in from 0.
        info.setDurationLimit(6000);
        new RenderManager.JoinSoundsThread(manager, info, factory, activity.get()).run();
        assertTrue(new String(Files.readAllBytes(new File(log).toPath())).contains("afade=t=in:ss=0:d=3,afade=t=out:st=3:d=3"));
    }
}
