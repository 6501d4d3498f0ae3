/*
 * Logs a failed trending request, hides the progress bar, shows a toast and sets the trending list
 * back to full opacity. The list itself stays gone, since onCreate hid it and only
 * TrendingMusicAction shows it.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import rx.functions.Action1;

import timber.log.Timber;

class ItunesMusicActivity$TrendingErrorAction implements Action1 {

	final ItunesMusicActivity activity;


	ItunesMusicActivity$TrendingErrorAction(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void call(final Object error) {
		onTrendingError((Throwable)error);
	}

	public void onTrendingError(final Throwable e) {
		Timber.e(e, "");
		activity.progressBar.setVisibility(View.GONE);
		activity.trendBouncyList.setAlpha(1f);
		activity.showToast("Error Search!");
	}
}
