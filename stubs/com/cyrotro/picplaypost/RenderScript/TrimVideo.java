// Stand-in for the RenderScript trimmer (decoder frames, tile conversion, scaling, encoder to raw H.264): hands the trim on to ffmpeg.
package com.cyrotro.picplaypost.RenderScript;

import android.content.Context;

import com.cyrotro.picplaypost.compat.KUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TrimVideo {

    public interface ProgressListener {
        /**
         * Frames written so far; -2 when the trim is done.
         */
        void onProgressChanged(int extractedFrames);
    }

    public static class TrimParams {
        final int width, height, rotation;
        final long startMs, durationMs;

        public TrimParams(int width, int height, long startMs, long durationMs, int rotation) {
            this.width = width;
            this.height = height;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.rotation = rotation;
        }
    }

    private final Context context;
    private final String inputPath, outputPath;
    private ProgressListener listener;

    public TrimVideo(Context context, String inputPath, String outputPath) {
        this.context = context;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the section, scaled, as a raw H.264 stream; returns when it is written.
     */
    public void trim(TrimParams params) throws IOException {
        Process process = new ProcessBuilder(context.getFilesDir().getPath() + "/ffmpeg", "-y", "-loglevel", "error", "-nostats",
                "-ss", KUtils.formatTime(params.startMs), "-i", inputPath, "-t", KUtils.formatTime(params.durationMs), "-an",
                "-vf", "scale=" + params.width + ":" + params.height, "-c:v", "libx264", "-f", "h264", "-progress", "pipe:1", outputPath)
                .redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = lines.readLine()) != null) {
            if (line.startsWith("frame=") && listener != null) {
                listener.onProgressChanged(Integer.parseInt(line.substring(6).trim()));
            }
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException("Trim failed: " + inputPath);
            }
        } catch (InterruptedException e) {
            process.destroy();
            throw new IOException(e);
        }
        if (listener != null) {
            listener.onProgressChanged(-2);
        }
    }
}
