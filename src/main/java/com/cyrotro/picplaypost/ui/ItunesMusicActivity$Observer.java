package com.cyrotro.picplaypost.ui;

/**
 * What a song row tells the song picker.
 */
public interface ItunesMusicActivity$Observer {

	void setProgressVisibility(int visibility);

	/**
	 * The row was tapped: its preview is to be prepared.
	 */
	void onPreviewStarted(ItunesMusicActivity$SubActivity subActivity);

	void onOpenInStore(ItunesMusicActivity$SubActivity subActivity);

	void onUseSong(ItunesMusicActivity$SubActivity subActivity);
}
