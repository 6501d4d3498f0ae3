package com.cyrotro.picplaypost.ui;

import com.mixcord.itunesmusicsdk.model.ItemVideo;

/**
 * Told when the user picks a music video from the list.
 */
public interface MusicVideoSearchActivity$Observer {

	void onVideoSelected(ItemVideo item);
}
