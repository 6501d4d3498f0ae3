/*
 * Wraps a RenderingInfo and forwards the placeholder, concat and duration calls to it, so the
 * duration setters here change that shared object. Its own state is the output size, the scale and
 * offsets that getOutputRect uses to map frame coordinates to output pixels, and the output file.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.graphics.RectF;

import java.util.List;

/**
 * The input of a video render: its rendering info, the output size, where the frame sits in the
 * output, and the output file.
 */
public class GLFrameInputInfo {
    /**
     * These are public and non-final, unlike the other fields, so the output size can be changed
     * after construction.
     */
    public int width, height;
    private final RenderingInfo renderingInfo;
    /**
     * scale maps frame units to output pixels; the offsets add padding, for example to centre the
     * frame in a square.
     */
    private final float scale, offsetX, offsetY;
    private final Output output;

    public GLFrameInputInfo(RenderingInfo renderingInfo, int width, int height, float scale, float offsetX, float offsetY, String outputPath) {
        this.renderingInfo = renderingInfo;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.output = new Output(outputPath);
    }

    public RenderingInfo getRenderingInfo() {
        return renderingInfo;
    }

    public Output getOutput() {
        return output;
    }

    public List<GLPlaceholderInfo> getPlaceholders() {
        return renderingInfo.getPlaceholders();
    }

    public boolean isConcatMode() {
        return renderingInfo.isConcatMode();
    }

    public boolean isDurationLimited() {
        return renderingInfo.isDurationLimited();
    }

    public void setDurationLimited(boolean durationLimited) {
        // This writes through to the RenderingInfo that GLVideoFactory also hands out, so the
        // change shows there too.
        renderingInfo.setDurationLimited(durationLimited);
    }

    /**
     * The limit in ms.
     */
    public void setDurationLimit(int durationLimit) {
        renderingInfo.setDurationLimit(durationLimit);
    }

    /**
     * The placeholder's bounds in output pixels.
     */
    public RectF getOutputRect(GLPlaceholderInfo placeholder) {
        RectF bounds = placeholder.getBounds();
        // Scales first, then offsets. For example, a left bound of 100 with scale 0.5 and offsetX
        // 80 gives 130.
        return new RectF(bounds.left * scale + offsetX, bounds.top * scale + offsetY,
                bounds.right * scale + offsetX, bounds.bottom * scale + offsetY);
    }

    /**
     * Holds only the path. The constructor is package-private, so an Output is only made here.
     */
    public static class Output {
        private final String filePath;

        Output(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
