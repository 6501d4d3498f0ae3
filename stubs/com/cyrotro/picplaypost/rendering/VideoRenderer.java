// Stand-in for the GL/MediaCodec video renderer: Debian's ffmpeg composes the placeholders' media into the frame, mixes their sound with the soundtrack and encodes the file; its progress goes to the listener.
package com.cyrotro.picplaypost.rendering;

import android.app.Activity;
import android.graphics.RectF;
import android.util.Log;
import android.view.Surface;

import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * startRendering builds one ffmpeg command and runs it on a new thread. The command takes a white
 * frame of the input's size and fills in each placeholder's colour. It scales and crops each
 * placeholder's media over its box, looping stills and, in concat mode, delaying each video to its
 * running offset. It then mixes the audible clips with the trimmed soundtrack and encodes at 25
 * fps. Each out_time_us line reaches the listener in milliseconds, capped at the duration; a zero
 * exit reports the full duration, then -2 follows. The preview surface is ignored; stop destroys
 * the process, and release drops the listener.
 */
public class VideoRenderer {
    private static final String TAG = "VideoRenderer";

    private final Activity activity;
    private volatile IVideoRendererListener listener;
    private volatile boolean finished;
    private volatile Process process;

    public VideoRenderer(Activity activity) {
        this.activity = activity;
    }

    public void setListener(IVideoRendererListener listener) {
        this.listener = listener;
    }

    public void startRendering(GLFrameInputInfo input, Surface preview) {
        finished = false;
        final long duration = RenderingInfoFactory.getDuration(activity, input.getRenderingInfo());
        final List<String> command = buildCommand(input, duration);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = output.readLine()) != null) {
                        if (line.matches("out_time_us=\\d+")) {
                            report(Math.min(duration, Long.parseLong(line.substring(12)) / 1000));
                        } else if (!line.contains("=")) {
                            Log.w(TAG, line);
                        }
                    }
                    if (process.waitFor() == 0) {
                        report(duration);
                    }
                    report(-2);
                } catch (IOException e) {
                    Log.e(TAG, "Rendering failed", e);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Rendering interrupted", e);
                } finally {
                    finished = true;
                }
            }
        }).start();
    }

    private void report(long renderingTimeMs) {
        IVideoRendererListener current = listener;
        if (current != null) {
            current.onProgressChanged(renderingTimeMs);
        }
    }

    /**
     * The placeholders' colours on a white frame, each media scaled to fill its placeholder; in
     * concat mode each clip starts when the one before ended. The clips' sound at their volumes and
     * the soundtrack's section, looped when set so, are mixed.
     */
    private List<String> buildCommand(GLFrameInputInfo input, long durationMs) {
        String seconds = String.format(Locale.US, "%.3f", durationMs / 1000.0);
        List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-nostats", "-loglevel", "error",
                "-f", "lavfi", "-i", "color=c=white:s=" + input.width + "x" + input.height + ":r=25:d=" + seconds));
        StringBuilder graph = new StringBuilder("[0:v]");
        for (GLPlaceholderInfo placeholder : input.getPlaceholders()) {
            RectF r = input.getOutputRect(placeholder);
            graph.append(String.format(Locale.US, "drawbox=x=%d:y=%d:w=%d:h=%d:color=0x%06X:t=fill,",
                    Math.round(r.left), Math.round(r.top), Math.round(r.width()), Math.round(r.height()), placeholder.getColor() & 0xFFFFFF));
        }
        graph.append("null[v0]");
        String video = "v0";
        List<String> sounds = new ArrayList<String>();
        int index = 0;
        long offset = 0;
        for (GLPlaceholderInfo placeholder : input.getPlaceholders()) {
            if (placeholder.getMediaPath() == null) {
                continue;
            }
            index++;
            if (!placeholder.isVideo()) {
                command.addAll(Arrays.asList("-loop", "1", "-framerate", "25", "-t", seconds));
            }
            command.addAll(Arrays.asList("-i", placeholder.getMediaPath()));
            long start = placeholder.isVideo() && input.isConcatMode() ? offset : 0;
            RectF r = input.getOutputRect(placeholder);
            graph.append(String.format(Locale.US, ";[%d:v]scale=%d:%d:force_original_aspect_ratio=increase,crop=%d:%d,setpts=PTS-STARTPTS+%.3f/TB[m%d];[%s][m%d]overlay=%d:%d:eof_action=repeat[v%d]",
                    index, Math.round(r.width()), Math.round(r.height()), Math.round(r.width()), Math.round(r.height()), start / 1000.0, index,
                    video, index, Math.round(r.left), Math.round(r.top), index));
            video = "v" + index;
            if (placeholder.isVideo() && placeholder.getVolume() > 0 && hasSound(placeholder.getMediaPath())) {
                graph.append(String.format(Locale.US, ";[%d:a]volume=%.2f,adelay=%d:all=1[a%d]", index, placeholder.getVolume() / 100.0, start, index));
                sounds.add("[a" + index + "]");
            }
            offset += placeholder.getDuration();
        }
        SongInfo song = input.getRenderingInfo().getSoundtrack();
        if (song != null) {
            index++;
            command.addAll(Arrays.asList("-i", song.getPath()));
            graph.append(String.format(Locale.US, ";[%d:a]atrim=start=%.3f:end=%.3f,asetpts=PTS-STARTPTS,%svolume=%.2f[a%d]", index,
                    song.getStartMs() / 1000.0, song.getEndMs() / 1000.0, song.isLooped() ? "aloop=loop=-1:size=2147483647," : "",
                    song.getVolume() / 100.0, index));
            sounds.add("[a" + index + "]");
        }
        command.add("-filter_complex");
        if (sounds.isEmpty()) {
            command.addAll(Arrays.asList(graph.toString(), "-map", "[" + video + "]"));
        } else {
            graph.append(";");
            for (String sound : sounds) {
                graph.append(sound);
            }
            graph.append("amix=inputs=").append(sounds.size()).append(":duration=longest:normalize=0[a]");
            command.addAll(Arrays.asList(graph.toString(), "-map", "[" + video + "]", "-map", "[a]", "-c:a", "aac"));
        }
        command.addAll(Arrays.asList("-t", seconds, "-r", "25", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                "-progress", "pipe:1", input.getOutput().getFilePath()));
        return command;
    }

    private static boolean hasSound(String path) {
        try {
            Process probe = new ProcessBuilder("ffmpeg", "-hide_banner", "-i", path).redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(probe.getInputStream()));
            boolean sound = false;
            String line;
            while ((line = output.readLine()) != null) {
                sound |= line.contains("Audio:");
            }
            probe.waitFor();
            return sound;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void stop() {
        Process current = process;
        if (current != null) {
            current.destroy();
        }
    }

    public void release() {
        listener = null;
    }
}
