package com.cyrotro.picplaypost.compat;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.cyrotro.picplaypost.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Folders, file copying, time strings and command running for the ffmpeg steps. The folders sit
 * in the app's files folder and end with "/"; init sets them up when the app starts.
 */
public class KUtils {

    /**
     * Scratch folder for files that live for one step.
     */
    public static String tempDir;
    /**
     * Sound of each imported clip (named after the clip's file without ".ppp", plus ".aac") and the
     * working files of the sound mix.
     */
    public static String audioDir;
    /**
     * Clip sounds with their volume changed for the mix.
     */
    public static String adjustedAudioDir;
    public static String renderingDir;
    public static String framesDirPath;

    public static void init(Context context) {
        String root = context.getFilesDir().getAbsolutePath();
        tempDir = folder(root + "/temp/");
        audioDir = folder(root + "/audio/");
        adjustedAudioDir = folder(root + "/audio/adjusted/");
        renderingDir = folder(root + "/rendering/");
        framesDirPath = folder(root + "/frames/");
    }

    private static String folder(String path) {
        new File(path).mkdirs();
        return path;
    }

    public static void copyFile(File from, File to) throws IOException {
        StreamUtils.copy(new FileInputStream(from), new FileOutputStream(to));
    }

    /**
     * ffmpeg's time form "HH:MM:SS.mmm", e.g. 75500 ms gives "00:01:15.500".
     */
    public static String formatTime(long ms) {
        return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * Runs the command and waits for it; true when it exits with 0.
     */
    public static boolean runCommand(String[] command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            InputStream output = process.getInputStream();
            byte[] buffer = new byte[4096];
            while (output.read(buffer) > 0) {
                // drained so the command never blocks on a full pipe
            }
            return process.waitFor() == 0;
        } catch (IOException e) {
            Timber.e(e, "Command failed");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * True when the song needs ffmpeg's stereo re-encode: its sound is not stereo, or can't be read.
     */
    public static boolean needsStereoConversion(Uri source, Context context) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, source, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/") && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 2;
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Can't read %s", source);
        } finally {
            extractor.release();
        }
        return true;
    }

    /**
     * Empties the scratch, rendering and frames folders.
     */
    public static void clearTempFiles() {
        clear(tempDir);
        clear(renderingDir);
        clear(framesDirPath);
    }

    /**
     * Removes the working files of the sound mix. The clips' own sounds stay: the render reads them.
     */
    public static void clearAudioFiles() {
        clear(adjustedAudioDir);
        for (String name : new String[]{"mixed.aac", "muxed.aac", "temp.aac", "converted.m4a"}) {
            new File(audioDir + name).delete();
        }
    }

    private static void clear(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }
}
