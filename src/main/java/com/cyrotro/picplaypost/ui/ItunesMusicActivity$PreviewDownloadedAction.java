/*
 * Handles the bytes of a downloaded preview on the main thread. It hides the progress bar and
 * writes the bytes to CurrentProject_Music.m4a in the audios directory. The row that asked for the
 * preview turns that file into a SongInfo, which is stored in the application state before the
 * song's own download URL is fetched.
 */
package com.cyrotro.picplaypost.ui;

import android.os.Environment;
import android.view.View;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.google.common.base.Optional;

import java.io.File;

import rx.functions.Action1;

class ItunesMusicActivity$PreviewDownloadedAction implements Action1<byte[]> {
	final ItunesMusicActivity activity;
	final ItunesMusicActivity$SubActivity subActivity;

	ItunesMusicActivity$PreviewDownloadedAction(ItunesMusicActivity activity, ItunesMusicActivity$SubActivity subActivity) {
		this.activity = activity;
		this.subActivity = subActivity;
	}

	@Override
	public void call(byte[] bytes) {
		onSongDataReady(bytes);
	}

	public void onSongDataReady(final byte[] bytes) {
		activity.progressBar.setVisibility(View.GONE);
		OnlineContentCachingUtil cachingUtil = PicPlayPostModule.getInstance()
				.createOnlineContentCachingUtil(activity.getApplicationContext(),
				                                Environment.getExternalStorageDirectory().getPath());
		// Both Optional.get calls throw if the audios directory or the saved file is absent.
		// downloadSong writes to the same file name, so the latest download wins.
		Optional<File> file = cachingUtil.saveBytesToFile(bytes, "CurrentProject_Music.m4a", cachingUtil.getAudiosDir().get());
		SongInfo song;
		if (activity.searchBouncyList.getVisibility() == View.VISIBLE)
			song = subActivity.toSongInfo(file.get());
		else
			song = subActivity.toSongInfo(file.get());
		activity.appState.setCurrentSongInfo(song);
		activity.startSongDownload(song);
	}
}
