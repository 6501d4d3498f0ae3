/*
 * Turns a GIF source's frames into an MP4 video of about fifteen seconds, reporting progress
 * through a subject. configure() must run before encode(); it sets the frame count, the number of
 * passes over the frames and the progress step, and on older devices it turns each frame delay
 * into a count of 24 fps slots. On JELLY_BEAN_MR2 and later, encode() draws frames with OpenGL
 * onto the input surface of an H.264 MediaCodec, and drainEncoder() feeds the encoded output to a
 * MediaMuxer once the encoder reports its format. On older devices each frame is saved as repeated
 * PNG files, which an ffmpeg binary in the app's files directory joins before the PNGs are
 * deleted.
 */
package com.cyrotro.picplaypost.gifhandler.videoEncodeMux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.gifhandler.GifInterface;
import com.cyrotro.picplaypost.gifhandler.objects.TextureGraphics;
import com.cyrotro.picplaypost.gifhandler.programs.TextureShaderProgram;
import com.cyrotro.picplaypost.gifhandler.util.MatrixHelper;
import com.cyrotro.picplaypost.gifhandler.util.TextureHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import rx.subjects.PublishSubject;

public class GifDataVideoEncodingAndMuxing {
    private static final File externalStorageDir = Environment.getExternalStorageDirectory();
    /**
     * Output frame rate, used both as the encoder's KEY_FRAME_RATE and as the slot rate for the
     * PNG path.
     */
    private static int frameRate = 24;
    /**
     * Static, so the value configure() stores here is seen by every instance.
     */
    private static int frameCount = 96;
    private final Context context;
    private final int maxBitrate = 1000000;
    File outputFile;
    // encoder / muxer state
    private MediaCodec encoder;
    private CodecInputSurface codecInputSurface;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder reports its output format and the track is added.
     */
    private int trackIndex;
    /**
     * Set once the muxer is started, so releaseEncoder() only calls stop() on a started muxer.
     */
    private boolean muxerStarted;

    private TextureShaderProgram shaderProgram;
    private TextureGraphics textureGraphics;
    private GifInterface gifSource;
    private int textureId;
    private MediaCodec.BufferInfo bufferInfo;
    private PublishSubject<Integer> progressSubject;

    private int frameWidth = -1;
    private int frameHeight = -1;
    private int bitrate = -1;

    // Allocate memory for the matrices
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];

    /**
     * Slots per GIF frame at 24 fps; filled only on the pre-JELLY_BEAN_MR2 path of configure().
     */
    private List<Integer> frameDelays = new ArrayList<>();
    /**
     * Index of the next GIF frame drawFrame() uploads; it wraps, so it runs independently of the
     * loop index in encode().
     */
    private int currentFrame = 0;

    int loopCount = 1;
    float progressPerFrame = 0f;

    /**
     * Only stores its arguments; configure() and then encode() do the work.
     */
    public GifDataVideoEncodingAndMuxing(Context context, GifInterface gifSource, File outputFile, PublishSubject<Integer> progressSubject) {
        this.context = context;
        this.gifSource = gifSource;
        this.outputFile = outputFile;
        this.progressSubject = progressSubject;
    }

    /**
     * Must run before encode(), which reads loopCount, frameDelays and progressPerFrame.
     */
    public void configure(int frameCount, int totalMsPerFrame) {
        int desiredTotalFrameDuration = 15 * 1000;//milliseconds
        // Example: 10 frames at 100 ms give 1000 ms, so loopCount = 15000 / 1000 + 1 = 16. A zero
        // frame count or delay gives 0 here, and the division throws ArithmeticException.
        int originalVideoDuration = frameCount * totalMsPerFrame;
        this.frameCount = frameCount;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            if (originalVideoDuration < desiredTotalFrameDuration) {
                loopCount = desiredTotalFrameDuration / originalVideoDuration;
                loopCount++;
            }

        } else {

            int maximumSlots = frameRate * 15;
            int totalAllocatedFrameSlots = 0;
            for (int i = 0; i < this.frameCount; i++) {
                int delay = gifSource.getFrameDelay(i);
                Log.i("EncodeAndMuxTest", "Frame # " + i + " -- Delay: " + delay);
                // Delay in slots, truncated: 100 ms gives 2.4, so 2 slots; 20 ms gives 0, raised
                // to 1 below so no frame vanishes.
                int totalFrameSlot = (int) ((delay / 1000f) * frameRate);
                if (totalFrameSlot == 0) totalFrameSlot = 1;
                frameDelays.add(totalFrameSlot);
                totalAllocatedFrameSlots += totalFrameSlot;
            }

            if (totalAllocatedFrameSlots <= maximumSlots) {
                // Enough passes to fill 360 slots: 25 slots give ceil(335 / 25) = 14, plus one is
                // 15 passes, or 375 slots; encode() stops writing at 360.
                loopCount = (int) Math.ceil((double) (maximumSlots - totalAllocatedFrameSlots) / totalAllocatedFrameSlots);
                loopCount++;
            } else {
                loopCount = 1;
            }
        }
        // Spreads 50 progress units over all drawn frames, e.g. 16 passes of 10 frames give 0.3125
        // per frame.
        progressPerFrame = 50f / (loopCount * this.frameCount);
    }

    public void onFrameChanged(int desiredImageCount) {

    }

    public void encode() throws IOException {

        frameWidth = gifSource.getSize().x;
        frameHeight = gifSource.getSize().y;
        bitrate = 4000000;
        currentFrame = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                prepareEncoder();

                // The GL calls in initGl() and drawFrame() act on the current context, so the
                // encoder's input surface is made current first.
                codecInputSurface.makeCurrent();
                initGl();

                long pts = 0;

                float progress = 0;

                for (int i = 0; i < loopCount; i++) {
                    for (int imageInd = 0; imageInd < frameCount; imageInd++) {

                        // Pulls any finished output before drawing, so the encoder does not fill
                        // up while frames keep arriving.
                        drainEncoder(false);
                        drawFrame();

                        // Frame delays are in milliseconds, presentation times in nanoseconds
                        long nextPts = pts + gifSource.getFrameDelay(imageInd) * 1000000L;

                        if (pts > nextPts) {
                            nextPts = Math.min(nextPts, 2115098112L);
                        }
                        // The drawn frame is stamped with the time at the end of its delay, so a
                        // first frame lasting 100 ms gets 100,000,000 ns rather than zero.
                        codecInputSurface.setPresentationTime(nextPts);

                        // Emitted before the step is added, so the first value is 0 and the last
                        // is one step short of 50.
                        progressSubject.onNext(Math.round(progress));
                        progress += progressPerFrame;

                        codecInputSurface.swapBuffers();

                        // The limit is checked against the previous frame's time
                        boolean limitReached = pts / 1000000 >= (15 * 1000);
                        pts = nextPts;
                        if (limitReached) {
                            break;
                        }
                    }
                }
                // Signals end of input and keeps draining until the end-of-stream buffer arrives,
                // so every drawn frame reaches the muxer.
                drainEncoder(true);

            } finally {
                // Runs even when encoding throws, so codec, surface and muxer are released on
                // every exit.
                releaseEncoder();
            }
        } else {

            int desiredTotalFrameDuration = 15 * 1000;//milliseconds

            // 24 fps times 15 seconds gives 360 PNG files at most.
            int maximumSlots = frameRate * (desiredTotalFrameDuration / 1000);

            float progress = 0;
            long pts = 0;

            // Numbers the PNG files consecutively from frame-0000.png, matching the %04d input
            // pattern given to ffmpeg.
            int uniqueFrame = 0;

            // Write every GIF frame as PNG files, repeated to fill its delay, then join them with ffmpeg
            try {
                File file = new File(KUtils.framesDirPath);
                if (!file.exists()) {
                    file.mkdir();
                }

                for (int i = 0; i < loopCount; i++) {
                    for (int imageIndex = 0; imageIndex < frameCount; imageIndex++) {

                        Bitmap bitmap = gifSource.getFrame(imageIndex);

                        int gifFrameDelay = frameDelays.get(imageIndex);

                        // Repeats the same bitmap once per slot, so a 2-slot frame is written as
                        // two identical files.
                        for (int j = 0; j < gifFrameDelay && uniqueFrame < maximumSlots; j++) {
                            BufferedOutputStream bos = null;
                            try {
                                bos = new BufferedOutputStream(new FileOutputStream(KUtils.framesDirPath + String.format("frame-%04d.png", uniqueFrame)));
                                // PNG is lossless, so the quality argument of 100 has no effect; a
                                // false return becomes an IOException that leaves both loops.
                                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
                                    throw new IOException("frame-" + uniqueFrame + " not written");
                                }
                                uniqueFrame++;
                            } catch (FileNotFoundException e) {
                                // A frame that cannot be written fails the conversion rather than
                                // leave a gap that cuts the video short.
                                e.printStackTrace();
                                throw e;
                            } finally {
                                if (bos != null) {
                                    try {
                                        bos.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                        // When closing fails after a write, the counter steps back
                                        // so the next write reuses that file name.
                                        uniqueFrame--;
                                    }
                                }
                            }
                        }

                        progressSubject.onNext(Math.round(progress));
                        progress += progressPerFrame;

                        if (pts / 1000000 >= 15 * 1000) {
                            break;
                        }
                    }
                }
            } finally {

                // Runs even when writing frames threw, so ffmpeg joins whatever files were written
                // before the exception carries on.
                boolean oddWidth = false;

                // Only frame 0 is measured; yuv420p output needs even dimensions.
                if (gifSource.getFrame(0).getWidth() % 2 != 0) {
                    oddWidth = true;
                }

                boolean oddHeight = false;

                if (gifSource.getFrame(0).getHeight() % 2 != 0) {
                    oddHeight = true;
                }

                long startTime = System.currentTimeMillis();
                Log.i("EncodeAndMuxTest", "GIF JOIN COMMAND STARTS HERE");
                List<String> cmdList = new ArrayList<>();
                cmdList.add(context.getFilesDir().getPath() + "/ffmpeg");
                cmdList.add("-y");
                cmdList.add("-r");
                // As an input rate, each PNG lasts 1/24 s, so a 100 ms frame written as 2 files
                // plays for about 83 ms.
                cmdList.add(String.valueOf(frameRate));
                cmdList.add("-i");
                cmdList.add(KUtils.framesDirPath + "frame-%04d.png");
                cmdList.add("-pix_fmt");
                cmdList.add("yuv420p");
                cmdList.add("-b:v");
                cmdList.add("2000k");

                if ((oddWidth || oddHeight)) {
                    cmdList.add("-vf");
                    // Rounds each dimension down to an even number, e.g. 301x201 becomes 300x200.
                    cmdList.add("scale=trunc(iw/2)*2:trunc(ih/2)*2");
                }
                cmdList.add("-profile");
                cmdList.add("baseline");
                cmdList.add("-level");
                cmdList.add("3.1");
                cmdList.add("-strict");
                // Allows ffmpeg's experimental encoders.
                cmdList.add("-2");
                cmdList.add(outputFile.getAbsolutePath());
                KUtils.runCommand(cmdList.toArray(new String[cmdList.size()]));
                cmdList.clear();
                // Delete the temporary frame files
                File file = new File(KUtils.framesDirPath);
                // Deletes every file in the frames directory, not only the ones this run wrote.
                if (file.isDirectory()) {
                    String[] children = file.list();
                    for (int i = 0; i < children.length; i++) {
                        new File(file, children[i]).delete();
                    }
                }
                Log.i("EncodeAndMuxTest", "Joined GIF in ms: " + (System.currentTimeMillis() - startTime));

                // Sends one last progress value after the join.
                progressSubject.onNext(Math.round(progress));
                progress += progressPerFrame;
            }
        }
    }

    private void initGl() {
        // White with zero alpha, so transparent GIF pixels blend against white.
        GLES20.glClearColor(1f, 1f, 1f, 0f);
        shaderProgram = new TextureShaderProgram(context);

        // Frame 0 is uploaded here, and drawFrame() draws it first.
        textureId = TextureHelper.loadTexture(gifSource.getFrame(currentFrame));

        // The viewport matches the encoder's frame size set in encode().
        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        gifSource.getCurrentFrame();

        Point outSize = new Point(frameWidth, frameHeight);

        textureGraphics = new TextureGraphics();

        // Build the projection matrix
        MatrixHelper.perspectiveM(projectionMatrix, 45, 1f, 1f, 10f);

        // Move the view back along the z axis.
        Matrix.setIdentityM(viewMatrix, 0);
        // Moves the scene 2.5 units away, between the near plane at 1 and the far plane at 10 set
        // above.
        Matrix.translateM(viewMatrix, 0, 0f, 0f, -2.5f);

        // Combine the projection and view matrices.
        float[] temp = new float[16];
        // Multiplies into a separate array, because multiplyMM gives undefined results when the
        // result array overlaps an input.
        Matrix.multiplyMM(temp, 0, projectionMatrix, 0, viewMatrix, 0);
        System.arraycopy(temp, 0, projectionMatrix, 0, temp.length);
    }

    private void drawFrame() {

        // Reuploads the bitmap into the texture each frame, including frame 0, which initGl()
        // already loaded.
        textureId = TextureHelper.reloadTexture(gifSource.getFrame(currentFrame));
        // Wraps with the source's own frame count, so with 3 frames the order is 0, 1, 2, 0 across
        // passes.
        currentFrame = (currentFrame + 1) % gifSource.getFrameCount();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Blending part for transparency
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Blending is enabled only for this draw and disabled again afterwards.
        GLES20.glEnable(GLES20.GL_BLEND);

        // Configure shader
        shaderProgram.useProgram();
        // Binds the texture to unit 0 and passes the combined projection-view matrix.
        shaderProgram.setUniforms(projectionMatrix, textureId);
        textureGraphics.bindData(shaderProgram);
        textureGraphics.draw();

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void prepareEncoder() throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC
                , frameWidth, frameHeight);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // The key frame interval is in seconds, so 16 passes give 160 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, loopCount * 10);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface() after configure() and before start(), which
        // fixes the order of these three calls.
        codecInputSurface = new CodecInputSurface(encoder.createInputSurface());
        encoder.start();

        // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
        // because our MediaFormat doesn't have the Magic Goodies.  These can only be
        // obtained from the encoder after it has started processing data.
        //
        // We're not actually interested in multiplexing audio.  We just want to convert
        // the raw H.264 elementary stream we get from MediaCodec into a .mp4 file.
        Log.d("EncodeAndMuxTest", "output file is " + outputFile);
        try {
            muxer = new MediaMuxer(outputFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            // Turns the muxer's IOException into an unchecked one, which still reaches the finally
            // in encode().
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        // Reset here so drainEncoder() adds the track and starts the muxer on the first format
        // change.
        trackIndex = -1;
        muxerStarted = false;
    }

    private void releaseEncoder() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (codecInputSurface != null) {
            codecInputSurface.release();
            codecInputSurface = null;
        }
        if (muxer != null) {
            // A muxer that was never started is released without stop().
            if (muxerStarted) muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            // Waits up to 10,000 microseconds, 10 ms, for an output buffer.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet; at end of stream keep spinning until EOS arrives
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d("EncodeAndMuxTest", "encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                trackIndex = muxer.addTrack(newFormat);
                // The muxer is started only here, after the track is added with the encoder's real
                // output format.
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w("EncodeAndMuxTest", "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Codec config data already came with the output format, so it is dropped by
                // setting its size to zero.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codecConfig data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    // Limits the buffer to the valid bytes that BufferInfo describes before they
                    // are written.
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    // Writes the sample with the presentation time stamped on the input surface.
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                }

                // Returns the buffer to the encoder; false because an encoder's output is not
                // rendered to a surface.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("EncodeAndMuxTest", "reached end of stream unexpectedly");
                    }
                    // End of stream ends the loop even when it was not requested, after logging a
                    // warning.
                    break;      // out of while
                }
            }
        }
    }

}
