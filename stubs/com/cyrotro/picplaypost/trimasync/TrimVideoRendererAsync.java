// Stand-in for the GL/MediaCodec trim renderer: hands the trim on to ffmpeg on its own thread and reports the time written.
package com.cyrotro.picplaypost.trimasync;

import android.content.Context;

import com.cyrotro.picplaypost.compat.FileUtils;
import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.manager.ProgressListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * start runs ffmpeg from the app's files directory on a new thread to cut the trim range, scale it
 * and encode MP4, dropping sound for a GIF. Progress lines reach the listener; a failing exit that
 * wasn't cancelled, or any exception, reports an error, otherwise finished; cancel destroys the
 * process.
 */
public class TrimVideoRendererAsync {
    private final Context context;
    private final ImportVideoInfo info;
    private final String outputPath;
    private boolean gif;
    private ProgressListener listener;
    private volatile Process process;
    private volatile boolean cancelled, finished;

    public TrimVideoRendererAsync(Context context, ImportVideoInfo info, String outputPath) {
        this.context = context;
        this.info = info;
        this.outputPath = outputPath;
    }

    /**
     * A GIF's video has no sound.
     */
    public void setGif(boolean isGif) {
        gif = isGif;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the trim.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                trim();
            }
        }).start();
    }

    /**
     * True once the trim has ended, failed or been cancelled.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Cancels the trim.
     */
    public void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    private void trim() {
        try {
            List<String> command = new ArrayList<>(Arrays.asList(context.getFilesDir().getPath() + "/ffmpeg", "-y", "-loglevel", "error",
                    "-nostats", "-ss", KUtils.formatTime(info.getTrimStartMs()), "-i", FileUtils.getPath(context, info.getVideoUri()),
                    "-t", KUtils.formatTime(info.getTrimEndMs() - info.getTrimStartMs()),
                    "-vf", "scale=" + info.getTrimWidth() + ":" + info.getTrimHeight(), "-c:v", "libx264", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-f", "mp4", "-progress", "pipe:1", outputPath));
            if (gif) {
                command.add(command.size() - 1, "-an");
            }
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (cancelled) {
                process.destroy();
            }
            BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = lines.readLine()) != null) {
                if (line.startsWith("out_time_ms=") && listener != null && !line.endsWith("N/A")) {
                    listener.onProgressChanged(Long.parseLong(line.substring(12).trim()) / 1000);
                }
            }
            if (process.waitFor() != 0 && !cancelled) {
                throw new IOException("Trim failed: " + info.getVideoUri());
            }
            if (listener != null) {
                listener.onProgressFinished();
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onProgressError(e);
            }
        } finally {
            finished = true;
        }
    }
}
