package com.cyrotro.picplaypost.manager;

import android.net.Uri;

/**
 * What the media framework tells about a video being imported, and the section of it the user
 * chose on the trim screen.
 */
public class ImportVideoInfo {
    private Uri videoUri;
    private String mimeType;
    private String bestCodec;
    private long durationMs;
    private int width, height, rotation;
    private int trimWidth, trimHeight;
    private long trimStartMs, trimEndMs;

    public Uri getVideoUri() {
        return videoUri;
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Name of the decoder chosen for the video track, or null when none can decode it.
     */
    public String getBestCodec() {
        return bestCodec;
    }

    public void setBestCodec(String bestCodec) {
        this.bestCodec = bestCodec;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Rotation in degrees that the video asks for when shown.
     */
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Size of the trimmed output video.
     */
    public int getTrimWidth() {
        return trimWidth;
    }

    public void setTrimWidth(int trimWidth) {
        this.trimWidth = trimWidth;
    }

    public int getTrimHeight() {
        return trimHeight;
    }

    public void setTrimHeight(int trimHeight) {
        this.trimHeight = trimHeight;
    }

    public long getTrimStartMs() {
        return trimStartMs;
    }

    public void setTrimStartMs(long trimStartMs) {
        this.trimStartMs = trimStartMs;
    }

    public long getTrimEndMs() {
        return trimEndMs;
    }

    public void setTrimEndMs(long trimEndMs) {
        this.trimEndMs = trimEndMs;
    }

    @Override
    public String toString() {
        return "ImportVideoInfo{" + videoUri + ", " + mimeType + ", codec " + bestCodec + ", " + durationMs + " ms, "
                + width + "x" + height + ", rotation " + rotation + ", trim " + trimStartMs + "-" + trimEndMs + "}";
    }
}
