package com.cyrotro.picplaypost.ui;

import android.view.View;

import com.cyrotro.picplaypost.bo.SongInfo;
import com.mixcord.itunesmusicsdk.model.ItemITune;

import java.io.File;

/**
 * A song row of the song picker, with its preview player.
 */
public interface ItunesMusicActivity$SubActivity {

	/**
	 * The buy or use button, by id; null for any other id.
	 */
	View findButton(int id);

	ItemITune getItem();

	boolean isUseAlways();

	void reset();

	void pause();

	void resetButtons();

	void prepare();

	void pausePlayback();

	SongInfo toSongInfo(File file);
}
