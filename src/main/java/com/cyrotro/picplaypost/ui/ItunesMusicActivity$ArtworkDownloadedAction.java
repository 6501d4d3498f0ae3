/*
 * Success callback of an artwork download: the bytes are set on the song given at construction,
 * then the activity's finishWithSong is called.
 */
package com.cyrotro.picplaypost.ui;

import com.cyrotro.picplaypost.bo.SongInfo;

import rx.functions.Action1;

class ItunesMusicActivity$ArtworkDownloadedAction implements Action1<byte[]> {
	final ItunesMusicActivity activity;
	final SongInfo songInfo;

	ItunesMusicActivity$ArtworkDownloadedAction(ItunesMusicActivity activity, SongInfo songInfo) {
		this.activity = activity;
		this.songInfo = songInfo;
	}

	@Override
	public void call(byte[] bytes) {
		songInfo.setArtwork(bytes);
		activity.finishWithSong();
	}
}
