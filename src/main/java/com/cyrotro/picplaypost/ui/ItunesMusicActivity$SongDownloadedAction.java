package com.cyrotro.picplaypost.ui;

import android.view.View;

import com.cyrotro.picplaypost.bo.SongInfo;

import java.io.File;

import rx.functions.Action1;

class ItunesMusicActivity$SongDownloadedAction implements Action1<File> {
	final ItunesMusicActivity activity;
	final ItunesMusicActivity$SubActivity subActivity;

	ItunesMusicActivity$SongDownloadedAction(ItunesMusicActivity activity, ItunesMusicActivity$SubActivity subActivity) {
		this.activity = activity;
		this.subActivity = subActivity;
	}

	@Override
	public void call(File file) {
		onSongDownloaded(file);
	}

	/**
	 * The whole song is in the project music file: it becomes the current song, as on the preview
	 * path, and its artwork is fetched next.
	 */
	public void onSongDownloaded(final File file) {
		activity.progressBar.setVisibility(View.GONE);
		SongInfo song = subActivity.toSongInfo(file);
		activity.appState.setCurrentSongInfo(song);
		activity.startSongDownload(song);
	}
}
