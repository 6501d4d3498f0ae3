package com.cyrotro.picplaypost.rendering.common;

import android.graphics.RectF;

import com.cyrotro.picplaypost.bo.PlaceholderMedia;

/**
 * A placeholder as a video render sees it: where it is in the frame, its colour, and its media.
 */
public class GLPlaceholderInfo {
    private final RectF bounds;
    private final int color;
    private final PlaceholderMedia media;

    public GLPlaceholderInfo(RectF bounds, int color, PlaceholderMedia media) {
        this.bounds = bounds;
        this.color = color;
        this.media = media;
    }

    /**
     * Bounds in frame coordinates.
     */
    public RectF getBounds() {
        return bounds;
    }

    public int getColor() {
        return color;
    }

    /**
     * The media file, or null for an empty placeholder.
     */
    public String getMediaPath() {
        return media == null ? null : media.getPath();
    }

    public boolean isVideo() {
        return media != null && media.isVideo();
    }

    /**
     * Length of the clip in ms; 0 for a picture or an empty placeholder.
     */
    public long getDuration() {
        return isVideo() ? media.getDuration() : 0;
    }

    /**
     * Volume of the clip's sound, 0 to 100.
     */
    public int getVolume() {
        return media == null ? 0 : media.getVolume();
    }

    /**
     * A clip plays for its length in the sequence, so silence stands in when it has no sound.
     */
    public boolean needsQuietSound() {
        return isVideo();
    }
}
