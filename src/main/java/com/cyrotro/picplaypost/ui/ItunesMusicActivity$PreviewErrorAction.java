/*
 * Logs a failed preview download with its stack trace and hides the progress bar that
 * downloadPreview showed.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import rx.functions.Action1;

import timber.log.Timber;

class ItunesMusicActivity$PreviewErrorAction implements Action1 {
	final ItunesMusicActivity activity;

	ItunesMusicActivity$PreviewErrorAction(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void call(final Object error) {
		onPreviewError((Throwable)error);
	}

	public void onPreviewError(final Throwable e) {
		Timber.e(e, "");
		activity.progressBar.setVisibility(View.GONE);
	}
}
