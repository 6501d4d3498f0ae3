/*
 * Helpers the share tests use to set up the app and inspect results. app() is the entry point
 * every other helper goes through: it stubs the AsyncTask executor and the media store provider
 * before handing back the application. The media helpers write a solid picture, or an encoded clip
 * with a tone, into a placeholder; installFfmpeg and installApp shape the device; waitFor pumps
 * the main looper; probe and soundSeconds read output files with the ffmpeg tools on the machine's
 * path.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.ImageFileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Media, apps and waits for the share tests. The Facebook SDK fetches its app settings in an
 * AsyncTask; tests run none, so nothing leaves the machine.
 */
public class ShareTestSupport {

    public static ApplicationState app() {
        // The empty executor drops each queued AsyncTask command; this and the provider
        // registration run again on every app() call.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        return (ApplicationState) RuntimeEnvironment.getApplication();
    }

    /** A new instance of frame 2 (two side by side) at 4:3, as the start screen picks it. */
    public static PPPFrameInstance frame() {
        // Index 1 selects the second aspect ratio and the second frame, and the instance is built
        // from that state.
        app().setCurrentAspectRatio(FrameUtils.getAspectRatioByIndex(app(), 1));
        app().setCurrentFrameIndex(1);
        return app().getFrameInstance();
    }

    public static void putPicture(PPPPlaceholderInstance placeholder, int color) throws Exception {
        // An 80x60 bitmap of one colour, saved as JPEG at quality 90 into a fresh media file
        // before the placeholder's handler takes its path.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = ImageFileUtils.createMediaFile(app());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        placeholder.getProject().getMediaHandler().savePicture(app(), file.getPath());
    }

    /** A clip with a tone, imported into the placeholder as a trimmed video. */
    public static String putClip(PPPPlaceholderInstance placeholder, int ms, int hz) throws Exception {
        String path = ImageFileUtils.createMediaFile(app()).getPath();
        // Both inputs are generated: a 160x120 test pattern at 25 frames a second and a sine tone,
        // each ms / 1000 seconds long, e.g. 1500 gives 1.5; the output is H.264 and AAC in MP4.
        ffmpeg("-f", "lavfi", "-i", "testsrc=s=160x120:r=25:d=" + ms / 1000.0, "-f", "lavfi", "-i", "sine=f=" + hz + ":d=" + ms / 1000.0,
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "mp4", path);
        ImportVideoInfo info = new ImportVideoInfo();
        // Only the trim end is set, to the clip's length, and the import must report success.
        info.setTrimEndMs(ms);
        assertTrue(placeholder.getProject().getMediaHandler().applyTrimmedVideo(app(), info, path));
        return path;
    }

    public static void ffmpeg(String... args) throws Exception {
        // -y overwrites the output, -nostdin keeps ffmpeg from waiting on input, and -v error
        // limits output to errors; inheritIO sends that output to the test console, and a non-zero
        // exit fails with the full command.
        List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-v", "error"));
        command.addAll(Arrays.asList(args));
        assertTrue(command.toString(), new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
    }

    /** The app's ffmpeg, handing on to Debian's and noting each command in ffmpeg.log. */
    public static File installFfmpeg() throws Exception {
        File ffmpeg = new File(app().getFilesDir(), "ffmpeg");
        try (FileOutputStream out = new FileOutputStream(ffmpeg)) {
            // The script appends its arguments to ffmpeg.log beside itself, then replaces itself
            // with the ffmpeg found on the path, passing every argument on.
            out.write("#!/bin/sh\necho \"$*\" >> \"$(dirname \"$0\")/ffmpeg.log\"\nexec ffmpeg \"$@\"\n".getBytes());
        }
        ffmpeg.setExecutable(true);
        // The log file only appears once the script has run.
        return new File(app().getFilesDir(), "ffmpeg.log");
    }

    /** Installs an app that takes shared pictures and videos and has a launcher activity. */
    public static void installApp(String packageName, String label) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
        // All three intents resolve to the same activity, named package plus ".Main", so the app
        // is both a share target for images and videos and a launchable app.
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_SEND).setType("image/*"), new Intent(Intent.ACTION_SEND).setType("video/*"),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)}) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Main";
            resolve.activityInfo.applicationInfo = application;
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, resolve);
        }
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each pump, so one already true returns at once; past the
        // deadline the assert fails the test.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets background threads advance between pumps.
            Thread.sleep(20);
        }
    }

    /** "video WxH d=S.S audio d=S.S" for each stream of the file, as ffprobe reads it. */
    public static String probe(String path) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height,duration",
                "-of", "default=nw=1:nk=1", path).start();
        // With \A as the delimiter the whole output is one token; empty output makes next() throw.
        String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
        process.waitFor();
        // ffprobe prints each value on its own line; joining with spaces gives one line per file.
        return out.replace('\n', ' ').trim();
    }

    /** Length in seconds of the sound, decoded to its end. */
    public static double soundSeconds(String path) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-i", path, "-f", "null", "-").redirectErrorStream(true).start();
        String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
        process.waitFor();
        // The greedy (?s).* skips to the last time= mark, so the last decoded time wins; e.g.
        // time=00:01:02.50 gives 62.5. With no mark the text stays unchanged and parsing throws.
        String[] time = out.replaceAll("(?s).*time=(\\d+):(\\d+):([\\d.]+).*", "$1 $2 $3").split(" ");
        return Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Double.parseDouble(time[2]);
    }

    /**
     * The media store as the app (target SDK 22) sees it: rows are added with their _data path,
     * which Robolectric's scoped-storage media store refuses.
     */
    static class LegacyMediaStore extends ContentProvider {
        /**
         * Counts inserts so each new row gets the next id, starting at 1.
         */
        private int rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The values, _data included, are accepted and dropped; only the new uri is handed back.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
