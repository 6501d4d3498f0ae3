/*
 * Logs a failed artwork download with an empty message after casting its argument to Throwable;
 * the row's artwork is not touched.
 */
package com.cyrotro.picplaypost.ui.adapters;

import rx.functions.Action1;

import timber.log.Timber;

class MusicVideoAdapter$ArtworkErrorAction implements Action1 {
    final MusicVideoAdapter adapter;

    MusicVideoAdapter$ArtworkErrorAction(MusicVideoAdapter adapter) {
        this.adapter = adapter;
    }

    public void call(Object t) {
        onError((Throwable) t);
    }

    public void onError(Throwable throwable)
    {
        Timber.e(throwable, "");
    }
}
