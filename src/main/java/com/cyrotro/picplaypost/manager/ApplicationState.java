package com.cyrotro.picplaypost.manager;

import android.app.Application;

import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.manager.googlecloudmessaging.GcmManager;
import com.cyrotro.picplaypost.mediacache.MediaCache;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.util.List;

import timber.log.Timber;

/**
 * The application: holds what the screens share while the app runs (the frames, the chosen aspect
 * ratio and frame, the frame being edited, the video being imported, the song chosen) and the
 * cache of settings kept between runs.
 */
public class ApplicationState extends Application {

    private ApplicationCache applicationCache = new ApplicationCache();
    private MediaCache mediaCache = new MediaCache(this);
    private List<PPPFrame> frames;
    private AspectRatio currentAspectRatio;
    private int currentFrameIndex = -1;
    private PPPFrameInstance frameInstance;
    private ImportVideoInfo currentVideoInfo;
    private int videoTrimResult;
    private SongInfo currentSongInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        LoggingManager.init();
        KUtils.init(this);
        applicationCache.load(this);
        new GcmManager(this).register();
        // A ratio chosen in an earlier run is chosen again.
        if (getSharedPreferences(ApplicationCache.PREFS_NAME, MODE_PRIVATE).contains(ApplicationCache.KEY_LAST_ASPECTRATIO_ID)) {
            currentAspectRatio = FrameUtils.getAspectRatioByIndex(this, applicationCache.getLastAspectRatioId());
        }
    }

    public ApplicationCache getApplicationCache() {
        return applicationCache;
    }

    /**
     * The frame layouts of the "frames_dec" asset, read on first use.
     */
    public List<PPPFrame> getFrames() {
        if (frames == null) {
            frames = FrameUtils.loadFrames(this);
        }
        return frames;
    }

    public AspectRatio getCurrentAspectRatio() {
        return currentAspectRatio;
    }

    /**
     * Remembers the ratio for the next run.
     */
    public void setCurrentAspectRatio(AspectRatio aspectRatio) {
        currentAspectRatio = aspectRatio;
        applicationCache.setLastAspectRatioId(aspectRatio.getId());
        applicationCache.save(this);
    }

    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    /**
     * Starts editing a new instance of the frame at the index, in the current aspect ratio.
     */
    public void setCurrentFrameIndex(int index) {
        currentFrameIndex = index;
        frameInstance = new PPPFrameInstance(this, getFrames().get(index), currentAspectRatio);
        mediaCache.clear();
    }

    public void setSelectedModel(int selectedModel) {
        applicationCache.setSelectedModel(selectedModel);
        applicationCache.save(this);
    }

    public PPPFrameInstance getFrameInstance() {
        return frameInstance;
    }

    public MediaCache getMediaCache() {
        return mediaCache;
    }

    public ImportVideoInfo getCurrentVideoInfo() {
        return currentVideoInfo;
    }

    public void setCurrentVideoInfo(ImportVideoInfo currentVideoInfo) {
        this.currentVideoInfo = currentVideoInfo;
    }

    /**
     * How the trim screen was left: one of VideoTrimActivity's result codes.
     */
    public int getVideoTrimResult() {
        return videoTrimResult;
    }

    public void setVideoTrimResult(int videoTrimResult) {
        this.videoTrimResult = videoTrimResult;
    }

    public SongInfo getCurrentSongInfo() {
        return currentSongInfo;
    }

    public void setCurrentSongInfo(SongInfo currentSongInfo) {
        this.currentSongInfo = currentSongInfo;
    }

    /**
     * Counts a collage sent to the app with the given package.
     */
    public void trackSuccessfulShareEvent(String packageName) {
        Timber.i("Shared to %s", packageName);
        MixPanelManager.getInstance(this).trackShare(this, packageName);
    }
}
