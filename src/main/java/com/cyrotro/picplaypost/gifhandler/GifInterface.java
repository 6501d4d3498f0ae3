package com.cyrotro.picplaypost.gifhandler;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * The frames of a decoded GIF, each a full-size picture with its display time.
 */
public interface GifInterface {
    Point getSize();

    int getFrameCount();

    /**
     * Display time of the frame in ms.
     */
    int getFrameDelay(int index);

    Bitmap getFrame(int index);

    /**
     * The frame last asked for.
     */
    Bitmap getCurrentFrame();
}
