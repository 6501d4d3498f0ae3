package com.cyrotro.picplaypost.rendering.common;

import com.cyrotro.picplaypost.bo.SongInfo;

import java.util.List;

/**
 * What a video render is made of: the placeholders in order, whether their clips play one after
 * another (concat mode) or together, the soundtrack, and a limit on the length.
 */
public class RenderingInfo {
    private final List<GLPlaceholderInfo> placeholders;
    private final boolean concatMode;
    private final SongInfo soundtrack;
    private boolean durationLimited;
    private int durationLimit;

    public RenderingInfo(List<GLPlaceholderInfo> placeholders, boolean concatMode, SongInfo soundtrack) {
        this.placeholders = placeholders;
        this.concatMode = concatMode;
        this.soundtrack = soundtrack;
    }

    public List<GLPlaceholderInfo> getPlaceholders() {
        return placeholders;
    }

    public boolean isConcatMode() {
        return concatMode;
    }

    public SongInfo getSoundtrack() {
        return soundtrack;
    }

    /**
     * The soundtrack plays under the whole render.
     */
    public boolean hasAudioPlugin() {
        return soundtrack != null;
    }

    public boolean isDurationLimited() {
        return durationLimited;
    }

    public void setDurationLimited(boolean durationLimited) {
        this.durationLimited = durationLimited;
    }

    /**
     * The limit in ms.
     */
    public int getDurationLimit() {
        return durationLimit;
    }

    public void setDurationLimit(int durationLimit) {
        this.durationLimit = durationLimit;
    }
}
