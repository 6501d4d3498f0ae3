package com.cyrotro.picplaypost.ui;

import android.view.View;

import rx.functions.Action1;

import timber.log.Timber;

class ItunesMusicActivity$SongDownloadErrorAction implements Action1 {
	final ItunesMusicActivity activity;

	ItunesMusicActivity$SongDownloadErrorAction(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void call(final Object error) {
		onDownloadError((Throwable)error);
	}

	/**
	 * As for a failed preview download, only the progress bar hides; the current song is left
	 * unchanged.
	 */
	public void onDownloadError(final Throwable e) {
		Timber.e(e, "");
		activity.progressBar.setVisibility(View.GONE);
	}
}
