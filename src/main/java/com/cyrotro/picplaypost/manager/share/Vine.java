package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Vine takes square videos of up to six seconds. It is opened with the video's path; pictures and
 * links are not sent.
 */
public class Vine extends Share {
    public static final String PACKAGE_NAME_VINE = "co.vine.android";

    public Vine(Activity activity) {
        super(activity, "Vine", PACKAGE_NAME_VINE, false, true);
    }

    @Override
    public int durationLimitInSeconds() {
        return 6;
    }

    @Override
    public boolean canHandleImage() {
        return false;
    }

    @Override
    public boolean isExternalShare() {
        return true;
    }

    @Override
    public Observable<Event> shareLink(String fileToShare, String shareText, boolean isVideo) {
        return Observable.empty();
    }

    @Override
    public Observable<Event> shareImage(String fileToShare) {
        return Observable.empty();
    }

    /**
     * The toast and startActivity run at subscription, so subscription is on the main thread.
     */
    @Override
    public Observable<Event> shareVideo(String fileToShare) {
        return Observable.create(new Vine$LaunchOnSubscribe(this, packageName, fileToShare)).subscribeOn(AndroidSchedulers.mainThread());
    }
}
