/*
 * Pictures and videos take the same path: each subscription runs a GallerySaveOnSubscribe for the
 * given file.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

import rx.Observable;

/**
 * Saves the render in the device's gallery. There is nothing to do with a link.
 */
public class Gallery extends Share {
    public Gallery(Activity activity) {
        super(activity, "Gallery", false, false);
    }

    @Override
    public boolean saveToGallery() {
        return true;
    }

    @Override
    public Observable<Event> shareLink(String fileToShare, String shareText, boolean isVideo) {
        // An empty stream completes without any event, so a link share never reports SHARED.
        return Observable.empty();
    }

    @Override
    public Observable<Event> shareImage(String fileToShare) {
        // Observable.create defers the save until subscription, and every subscription saves the
        // file again.
        return Observable.create(new GallerySaveOnSubscribe(this, fileToShare));
    }

    @Override
    public Observable<Event> shareVideo(String fileToShare) {
        return Observable.create(new GallerySaveOnSubscribe(this, fileToShare));
    }
}
