/*
 * downloadSong routes each progress value from the full-song download here on the main thread, and
 * this action makes the activity's progress bar visible if it is not already.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import rx.functions.Action1;

class ItunesMusicActivity$DownloadProgressAction implements Action1 {
	final ItunesMusicActivity activity;

	ItunesMusicActivity$DownloadProgressAction(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void call(final Object progress) {
		onDownloadProgress((Long)progress);
	}

	public void onDownloadProgress(final Long progress) {
		if (activity.progressBar.getVisibility() != View.VISIBLE)
			activity.progressBar.setVisibility(View.VISIBLE);
	}
}
