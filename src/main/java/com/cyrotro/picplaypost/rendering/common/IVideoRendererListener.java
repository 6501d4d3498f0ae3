package com.cyrotro.picplaypost.rendering.common;

/**
 * Told when a video renderer has drawn its first frame, and how far the render has got in ms;
 * -2 marks the end of the render.
 */
public interface IVideoRendererListener {
    void onFirstFrameDrawn();

    void onProgressChanged(long currentRenderingTimeMs);
}
