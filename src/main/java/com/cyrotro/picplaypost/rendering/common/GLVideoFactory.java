package com.cyrotro.picplaypost.rendering.common;

import android.app.Activity;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;

/**
 * Sets up a video render of the frame for a share: its rendering info, the output size and the
 * output file.
 */
public class GLVideoFactory {
    private static final int VIDEO_SIZE = 640;
    private static final int REDUCED_VIDEO_SIZE = 480;

    private final PPPFrameInstance frameInstance;
    private final boolean squareFormat;
    private final boolean saveToGallery;
    private final boolean reduceVideoSize;
    private final RenderingInfo renderingInfo;

    public GLVideoFactory(Activity activity, PPPFrameInstance frameInstance, boolean squareFormat, boolean saveToGallery, boolean reduceVideoSize) {
        this.frameInstance = frameInstance;
        this.squareFormat = squareFormat;
        this.saveToGallery = saveToGallery;
        this.reduceVideoSize = reduceVideoSize;
        this.renderingInfo = RenderingInfoFactory.create(activity, frameInstance);
    }

    public RenderingInfo getRenderingInfo() {
        return renderingInfo;
    }

    /**
     * The frame scaled so its longer side is 640 pixels (480 when reduced), in even sizes, padded
     * to a centred square for square targets. The output is a new gallery file, or else the share
     * file.
     */
    public GLFrameInputInfo createFrameInputInfo() {
        float scale = (reduceVideoSize ? REDUCED_VIDEO_SIZE : VIDEO_SIZE)
                / (float) Math.max(frameInstance.getWidth(), frameInstance.getHeight());
        int width = Math.round(frameInstance.getWidth() * scale / 2) * 2;
        int height = Math.round(frameInstance.getHeight() * scale / 2) * 2;
        float offsetX = 0, offsetY = 0;
        if (squareFormat) {
            int size = Math.max(width, height);
            offsetX = (size - width) / 2f;
            offsetY = (size - height) / 2f;
            width = size;
            height = size;
        }
        String path = saveToGallery ? PPPShareFileUtils.createVideoPath() : PPPShareFileUtils.getSharePath();
        return new GLFrameInputInfo(renderingInfo, width, height, scale, offsetX, offsetY, path);
    }
}
