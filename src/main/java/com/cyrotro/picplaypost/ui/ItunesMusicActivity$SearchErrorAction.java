/*
 * Logs a failed search, hides the progress bar and shows a toast. The search list keeps the alpha
 * the submit step gave it, 0 or 0.2.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import rx.functions.Action1;

import timber.log.Timber;

class ItunesMusicActivity$SearchErrorAction implements Action1 {

	final ItunesMusicActivity activity;

	ItunesMusicActivity$SearchErrorAction(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void call(final Object error) {
		onSearchError((Throwable)error);
	}

	public void onSearchError(final Throwable e) {
		Timber.e(e, "");
		activity.progressBar.setVisibility(View.GONE);
		activity.showToast("Error Search!");
	}
}
