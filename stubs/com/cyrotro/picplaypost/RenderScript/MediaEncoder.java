// Stand-in for the MediaCodec AVC encoder: Debian's ffmpeg (libx264) encodes each NV12 frame as it comes, and the H.264 access units go to the listener before encodeFrame returns.
package com.cyrotro.picplaypost.RenderScript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class MediaEncoder {

    public interface EncodedFrameListener {
        void onFrame(ByteBuffer byteBuffer, int length);
    }

    private final int width, height;
    private EncodedFrameListener listener;

    public MediaEncoder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setListener(EncodedFrameListener listener) {
        this.listener = listener;
    }

    /**
     * Each call starts a new ffmpeg for a single frame, so every frame comes out as its own
     * keyframe stream. MediaCodec, by contrast, encodes successive frames into one continuous
     * stream.
     */
    public void encodeFrame(byte[] nv12) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "rawvideo", "-pix_fmt", "nv12",
                "-s", width + "x" + height, "-i", "pipe:0", "-c:v", "libx264", "-preset", "ultrafast", "-f", "h264", "pipe:1").start();
        OutputStream in = process.getOutputStream();
        in.write(nv12, 0, width * height * 3 / 2);
        in.close();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        InputStream out = process.getInputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = out.read(buffer)) > 0) {
            encoded.write(buffer, 0, read);
        }
        process.waitFor();
        if (listener != null && encoded.size() > 0) {
            listener.onFrame(ByteBuffer.wrap(encoded.toByteArray()), encoded.size());
        }
    }

    public void release() {
        listener = null;
    }
}
