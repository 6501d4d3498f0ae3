/*
 * Base type for every share target: it holds the target's name, package and two render options,
 * and declares the share calls that subclasses implement. ShareViewModel asks a target whether an
 * earlier render can be reused, prepares the file through it, then shares through shares.
 * ShareManager forwards activity lifecycle calls to the empty hooks defined here.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class Share {
    /**
     * What a share reports: the content went to the target, or the user backed out.
     */
    public enum Event {
        SHARED, CANCELED
    }

    protected String packageName;
    protected Activity activity;
    private boolean reduceVideoSize;
    private boolean squareFormat;
    protected String name;

    /**
     * Delegates to the four-argument constructor first, then stores packageName.
     */
    protected Share(Activity activity, String name, String packageName, boolean reduceVideoSize, boolean squareFormat) {
        this(activity, name, reduceVideoSize, squareFormat);
        this.packageName = packageName;
    }

    protected Share(Activity activity, String name, boolean reduceVideoSize, boolean squareFormat) {
        this.squareFormat = squareFormat;
        // Reduction is kept only on API 18 (JELLY_BEAN_MR2) and above; on older devices the flag
        // is false whatever the caller passes.
        this.reduceVideoSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) & reduceVideoSize;
        this.name = name;
        this.activity = activity;
    }

    public int durationLimitInSeconds() {
        // Returns -1 by default, which leaves the render unlimited; ShareViewModel hands the
        // renderer the limit in milliseconds. Targets that need a limit override this.
        return -1;
    }

    public boolean isReduceVideoSize() {
        return reduceVideoSize;
    }

    public boolean isSquareFormat() {
        return squareFormat;
    }

    public boolean isExternalShare() {
        return false;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    /**
     * Default true; ShareViewModel.showShare hides a target returning false unless the content is
     * a video.
     */
    public boolean canHandleImage() {
        return true;
    }

    public boolean willUploadToPlayground(boolean isVideo) {
        return false;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * By default the rendered path passes through unchanged; subclasses may override this to
     * transform the file before sharing.
     */
    public Observable<String> prepareVideo(String fileToShare, Map<String, Object> metadata, PublishSubject<Integer> updateProgress) {
        return Observable.just(fileToShare);
    }

    public Observable<String> prepareImage(String fileToShare, PublishSubject<Integer> updateProgress) {
        return Observable.just(fileToShare);
    }

    /**
     * Dispatches on isVideo: true goes to shareVideo, false to shareImage.
     */
    public Observable<Event> shares(String fileToShare, boolean isVideo) {
        return isVideo? shareVideo(fileToShare): shareImage(fileToShare);
    }

    public abstract Observable<Event> shareLink(String fileToShare, String shareText, boolean isVideo);

    public abstract Observable<Event> shareImage(String fileToShare);

    public abstract Observable<Event> shareVideo(String fileToShare);

    @Override
    public String toString() {
        return name;
    }

    public boolean saveToGallery() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * ShareViewModel reuses the last rendered file when this returns true, so two targets with
     * equal size-reduction and square flags share one render. Name and package play no part.
     */
    public boolean isRenderedTheSame(Share selectShare) {
        return this.reduceVideoSize == selectShare.reduceVideoSize &&
                this.squareFormat == selectShare.squareFormat;
    }
}
