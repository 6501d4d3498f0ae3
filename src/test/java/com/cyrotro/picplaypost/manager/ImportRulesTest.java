/*
 * Exercises the import rules: LoadManager.verifyMedia's refusals and their string ids,
 * FFMpegManager.importFFMpeg's sound handling, ImportManager's trim progress scale, and the compat
 * import routes. Trim progress stays within 0–90 while trimming and ends at 100, and the compat
 * routes are taken when SDK_INT is forced below 18. Progress is collected through PublishSubjects,
 * and results are measured with ffprobe via probe. Tests that lower SDK_INT restore it in a
 * finally block. One test writes a shell script over the app's ffmpeg to inject long logs and a
 * failing step.
 */
package com.cyrotro.picplaypost.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.cyrotro.picplaypost.ShareTestSupport;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.compat.KUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Notification;
import rx.Subscriber;
import rx.Subscription;
import rx.subjects.PublishSubject;

/**
 * The rules the imports rest on: what verification refuses, the trim's progress and its end, and
 * the compat import's two trim routes.
 */
public class ImportRulesTest extends ImportTestSupport {

    @Test
    public void verificationRefusesUnsupportedSoundMissingDecoderAndClipsUnderTwoSeconds() throws Exception {
        // The file is never created; register gives the media shadows its tracks, and the FLAC
        // audio track is the one expected to trigger the unsupported-type toast.
        File flac = new File(tmp.getRoot(), "flac.mkv");
        register(flac.getPath(), "audio/flac", 5000, 320, 240);
        // Goes through the editor's import menu and picker, so the refusal is checked the way the
        // user sees it, as a toast.
        pick(editor().get(), R.id.action_import_video, "video/*", flac);
        await(() -> app.getString(R.string.toast_unsupported_mime_type).equals(ShadowToast.getTextOfLatestToast()));

        LoadManager load = new LoadManager(app, new FFMpegManager(), new ImportManager());
        Uri plain = Uri.fromFile(new File(tmp.getRoot(), "plain.mp4"));
        // With no decoder name the clip is refused for the codec, even though 5000 ms would pass
        // the length rule.
        assertEquals(R.string.message_error_finding_video_codec, refusal(load, video(null, 5000), false, plain));
        assertEquals(R.string.message_error_open_video_length_2sec, refusal(load, video("dec", 1999), false, plain));
        // The two-second minimum applies to clips, not GIFs: 1999 ms is refused for a clip and
        // accepted for a GIF, and 2000 ms, the boundary, passes.
        assertEquals(0, refusal(load, video("dec", 1999), true, plain));
        assertEquals(0, refusal(load, video("dec", 2000), false, plain));
    }

    /** ffmpeg's import keeps a clip's sound, gives a mute clip a silent track though ffmpeg logs more than a pipe holds, and fails on a file it can't read. */
    @Test
    public void ffmpegImportKeepsSoundAddsSilenceToAMuteClipWithLongLogsAndFailsOnAFileItCannotRead() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp4");
        FFMpegManager manager = new FFMpegManager();
        // The 2-second clip with a sine tone is imported. Its output is then decoded to WAV with
        // silence stripped, and more than 100000 bytes remaining means audible sound survived.
        manager.importFFMpeg(app, Uri.fromFile(clip("tone.mp4", 64, 48, 2)), out).toBlocking().single();
        assertTrue(ffmpeg("heard.wav", "-i", out.getPath(), "-af", "silenceremove=1:0:-50dB").length() > 100000);
        // The comment metadata repeats a short note 4000 times to make the import's ffmpeg run
        // write a large log. An import that stopped reading that output would hang and hit the
        // 60-second timeout below.
        File mute = ffmpeg("mute.mp4", "-f", "lavfi", "-i", "testsrc=size=64x48", "-t", "2", "-pix_fmt", "yuv420p",
                "-metadata", "comment=" + String.join("\n", Collections.nCopies(4000, "a long note")));
        assertEquals(Uri.fromFile(out), manager.importFFMpeg(app, Uri.fromFile(mute), out).timeout(60, TimeUnit.SECONDS).toBlocking().single());
        // The mute input comes out with both a video and an audio stream over the same 2 seconds,
        // i.e. a silent track was added.
        assertEquals("2.0 video audio", probe(out.getPath()));
        // A text file can't be decoded, so the first notification must be onError. materialize
        // turns it into a value, so toBlocking doesn't throw.
        assertTrue(manager.importFFMpeg(app, Uri.fromFile(tmp.newFile("notes.txt")), out).materialize().toBlocking().first().isOnError());
    }

    /**
     * Only codec and duration are set. The Uri given with them points at a file that doesn't
     * exist, so these two fields carry the decision.
     */
    private static ImportVideoInfo video(String codec, long ms) {
        ImportVideoInfo info = new ImportVideoInfo();
        info.setBestCodec(codec);
        info.setDurationMs(ms);
        return info;
    }

    private int refusal(LoadManager load, ImportVideoInfo info, boolean isGif, Uri uri) {
        Notification<ImportVideoInfo> first = load.verifyMedia(app, info, isGif, uri).materialize().toBlocking().first();
        // 0 stands for acceptance. A refusal must be a MediaLoadingException carrying the string
        // resource id; any other error type fails the cast.
        return first.isOnError() ? ((LoadManager.MediaLoadingException) first.getThrowable()).errorStringID : 0;
    }

    @Test
    public void trimProgressStaysUnderNinetyEndsAtHundredAndAFailureIsOnlyAnError() throws Exception {
        new FFMpegManager().loadFfmpegIntoMemory(app);
        // Trims 0.5–2.5 s out of a 3-second clip, so the result should be 2.0 seconds with both
        // tracks.
        ImportVideoInfo info = trimOf(clip("c.mp4", 160, 120, 3), 160, 120, 500, 2500);
        List<Integer> progress = new ArrayList<>();
        String path = new ImportManager().importAndTrimVideo(app, info, false, progressInto(progress)).toBlocking().single();
        assertEquals("2.0 video audio", probe(path));
        // The final value must be 100. Every value before it must lie within 0..90, with more than
        // one of them, so progress is seen moving rather than jumping to the end.
        assertEquals(100, (int) progress.remove(progress.size() - 1));
        assertTrue(progress.toString(), progress.size() > 1 && progress.stream().allMatch(p -> p >= 0 && p <= 90));

        // The same info is pointed at a file that doesn't exist so that the second import fails.
        info.setVideoUri(Uri.fromFile(new File(tmp.getRoot(), "missing.mp4")));
        List<String> events = new ArrayList<>();
        boolean[] ended = new boolean[1];
        PublishSubject<Integer> end = PublishSubject.create();
        // The progress subject's completion marks the end of the job even when it fails, so the
        // test waits on that rather than on the import.
        end.subscribe(p -> { }, e -> { }, () -> ended[0] = true);
        // unsafeSubscribe bypasses the SafeSubscriber wrapper, so an extra terminal event or an
        // onNext after onError would be recorded instead of dropped.
        new ImportManager().importAndTrimVideo(app, info, false, end).unsafeSubscribe(new Subscriber<String>() {
            public void onCompleted() {
                events.add("completed");
            }

            public void onError(Throwable e) {
                events.add("error");
            }

            public void onNext(String path) {
                events.add(path);
            }
        });
        await(() -> ended[0]);
        // A failed trim must deliver exactly one error, with no path and no completion.
        assertEquals(Arrays.asList("error"), events);
    }

    @Test
    public void trimVideoFramesMapOntoNinetyAndSetTheFrameCount() {
        ImportManager manager = new ImportManager();
        List<Integer> progress = new ArrayList<>();
        // With 100 frames in total, a frame count n reports n*90/100, so 50 gives 45. The counts
        // 120, above the total, and -2 both report 90.
        TrimProgressListener listener = new TrimProgressListener(manager, progressInto(progress), 100);
        listener.onProgressChanged(50);
        listener.onProgressChanged(120);
        listener.onProgressChanged(-2);
        assertEquals(Arrays.asList(45, 90, 90), progress);
        // The later -2 does not overwrite the count of 120 kept from the earlier call.
        assertEquals(120, manager.mExtractedFrames);
    }

    /** Below API 18 the sound is cut apart and the picture through TrimVideo (both sides 640+) or ffmpeg. */
    @Test
    public void compatImportKeepsTheSoundTakesTheTrimVideoRouteForLargeClipsAndCompletesProgressWhenCancelledAtTheEnd() throws Exception {
        new FFMpegManager().loadFfmpegIntoMemory(app);
        // Robolectric reads SDK_INT from this static field, so API 17 sends the import down the
        // pre-18 path; the finally block sets it back to 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            // The 640 clip takes the TrimVideo route, recognised by a progress value of 95. The
            // 320 clip takes the ffmpeg route and must never report 95.
            for (int size : new int[]{640, 320}) {
                List<Integer> progress = new ArrayList<>();
                // A 4-second clip trimmed to 1–3 s, so both routes should give 2.0 seconds.
                ImportVideoInfo info = trimOf(clip(size + ".mp4", size, size, 4), size, size, 1000, 3000);
                String path = new ImportManager().importAndTrimVideoCompat(app, info, false, progressInto(progress)).toBlocking().single();
                assertEquals("2.0 video audio", probe(path));
                assertEquals(100, (int) progress.get(progress.size() - 1));
                assertEquals(progress.toString(), size == 640, progress.contains(95));
                // The sound is cut to its own AAC file in KUtils.audioDir, named after the .ppp
                // output, and must last 2 seconds and some tenths.
                assertTrue(probe(KUtils.audioDir + new File(path).getName().replace(".ppp", ".aac")).matches("2\\.\\d audio"));
            }
            // The job is unsubscribed from inside the progress callback once 100 arrives, and the
            // progress subject must still complete.
            boolean[] completed = new boolean[1];
            Subscription[] job = new Subscription[1];
            PublishSubject<Integer> progress = PublishSubject.create();
            progress.subscribe(p -> { if (p == 100) job[0].unsubscribe(); }, e -> { }, () -> completed[0] = true);
            // Reuses the 320 clip made in the loop, trimmed over its full 4 seconds.
            ImportVideoInfo info = trimOf(new File(tmp.getRoot(), "320.mp4"), 320, 320, 0, 4000);
            // Errors are swallowed here; only the progress subject's completion is awaited.
            job[0] = new ImportManager().importAndTrimVideoCompat(app, info, false, progress).subscribe(p -> { }, e -> { });
            await(() -> completed[0]);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** Below API 18 a GIF of 360 frames, as many as 15 s hold at 24 fps, still becomes a video. */
    @Test
    public void compatGifOfThreeHundredSixtyFramesFillsFifteenSeconds() throws Exception {
        new FFMpegManager().loadFfmpegIntoMemory(app);
        // 360 frames at rate 50 make a 7.2-second GIF. The expected 15.0-second result is 360
        // frames at 24 fps, so the compat conversion must use every frame at that rate regardless
        // of the GIF's own timing.
        File gif = ffmpeg("long.gif", "-f", "lavfi", "-i", "testsrc=size=16x16:rate=50", "-frames:v", "360");
        File video = new File(tmp.getRoot(), "long.mp4");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            // A fresh subject with no subscriber; progress isn't checked in this test.
            new ImportManager().convertGifToVideo(app, video, Uri.fromFile(gif), PublishSubject.<Integer>create()).toBlocking().single();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals("15.0 video", probe(video.getPath()));
    }

    /** A long ffmpeg log stalls no compat import; a failed wrap falls back to ffmpeg's trim, scaled to the trim size. */
    @Test
    public void compatImportOutlivesALongFfmpegLogAndFallsBackToAScaledTrimWhenTheWrapFails() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            // A 640x640 clip trimmed to 1–3 s, large enough for the TrimVideo route.
            ImportVideoInfo info = trimOf(clip("640.mp4", 640, 640, 4), 640, 640, 1000, 3000);
            // -debug_ts notes every packet on stderr, far more than a pipe holds.
            ffmpegScript("exec ffmpeg -debug_ts \"$@\" </dev/null");
            List<Integer> progress = new ArrayList<>();
            assertEquals("2.0 video audio", probe(compatImport(info, progress)));
            // A value of 95 shows the TrimVideo route ran to the end despite the flood of log
            // output.
            assertTrue(progress.toString(), progress.contains(95));

            // The wrapper now exits with 1 for any command whose arguments contain a .h264 file
            // followed by -c:v, so that step fails and the import must fall back.
            ffmpegScript("case \"$*\" in *.h264\\ -c:v*) exit 1;; esac\nexec ffmpeg \"$@\" </dev/null");
            // An unfinished import left its temp video: only the fallback keeps it out of the result.
            Files.copy(clip("old.mp4", 320, 320, 4).toPath(), new File(Environment.getExternalStorageDirectory(), "testVid.mp4").toPath());
            // With a 90° rotation and a 320x240 trim size, the fallback must produce 320x240,
            // which the stale 320x320 file cannot match.
            info.setRotation(90);
            info.setTrimWidth(320);
            info.setTrimHeight(240);
            String path = compatImport(info, new ArrayList<>());
            assertEquals("2.0 video audio", probe(path));
            // ShareTestSupport.probe starts with the stream type, width and height; the whole line
            // is the failure message.
            assertTrue(ShareTestSupport.probe(path), ShareTestSupport.probe(path).startsWith("video 320 240 "));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private void ffmpegScript(String body) throws Exception {
        File ffmpeg = new File(app.getFilesDir(), "ffmpeg");
        // Written over files/ffmpeg and made executable, so later imports in the same test run
        // this script.
        Files.write(ffmpeg.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
        ffmpeg.setExecutable(true);
    }

    private String compatImport(ImportVideoInfo info, List<Integer> progress) {
        // The 90-second timeout turns a hang into a failure instead of blocking the suite.
        return new ImportManager().importAndTrimVideoCompat(app, info, false, progressInto(progress))
                .timeout(90, TimeUnit.SECONDS).toBlocking().single();
    }

    /**
     * The trim size equals the full size, so no scaling happens unless a test changes it
     * afterwards.
     */
    private static ImportVideoInfo trimOf(File clip, int w, int h, long startMs, long endMs) {
        ImportVideoInfo info = new ImportVideoInfo();
        info.setVideoUri(Uri.fromFile(clip));
        info.setWidth(w);
        info.setHeight(h);
        info.setTrimWidth(w);
        info.setTrimHeight(h);
        info.setTrimStartMs(startMs);
        info.setTrimEndMs(endMs);
        return info;
    }

    private static PublishSubject<Integer> progressInto(List<Integer> values) {
        PublishSubject<Integer> progress = PublishSubject.create();
        // Subscribing before the import starts means every emitted value lands in the list, in
        // emission order.
        progress.subscribe(values::add);
        return progress;
    }
}
