package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

/**
 * The artwork could not be fetched: the song is already set, so it is used without artwork.
 */
class ItunesMusicActivity$ArtworkErrorAction implements Action1 {
	final ItunesMusicActivity activity;

	ItunesMusicActivity$ArtworkErrorAction(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void call(final Object error) {
		Timber.e((Throwable) error, "");
		activity.finishWithSong();
	}
}
