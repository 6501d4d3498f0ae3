/*
 * Builds the trending list from the trending response on the main thread. It adds one item_music
 * row per non-null item, each with an ITuneController that receives the response's use-all-music
 * flag, then shows the list and hides the progress bar. An empty list gives a no-result toast
 * instead.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.controls.listview.ITuneController;
import com.mixcord.itunesmusicsdk.model.ItemTrending;
import com.mixcord.itunesmusicsdk.model.TrendingMusic;

import java.util.List;

import rx.functions.Action1;

class ItunesMusicActivity$TrendingMusicAction implements Action1 {

	final ItunesMusicActivity activity;

	ItunesMusicActivity$TrendingMusicAction(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void call(final Object musicResponse) {
		showTrendingMusic((TrendingMusic) musicResponse);
	}

	public void showTrendingMusic(final TrendingMusic featuredMusicResponse) {
		List<ItemTrending> musicList = featuredMusicResponse.getFeaturedMusic();
		// With a null list nothing changes, so the progress bar that onCreate showed stays
		// visible.
		if (musicList != null) {
            activity.featuredMusic = musicList;
            if (activity.featuredMusic != null && activity.featuredMusic.size() > 0) {
				boolean useAlways = featuredMusicResponse.isUseAllMusic();
				int index = 0;
				for (ItemTrending musicItem : musicList) {
					if (musicItem != null) {
						View convertView = View.inflate(activity.getApplicationContext(), R.layout.item_music, null);
						convertView.setTag(new ITuneController(activity.getApplicationContext(), convertView, musicItem, index, activity.handler, useAlways, activity.observer));
						activity.trendingItemContainer.addView(convertView);
						// The index grows only for items that got a row, so for [a, null, b] the
						// two rows get 0 and 1.
						index++;
					}
				}
				activity.trendBouncyList.setVisibility(View.VISIBLE);
				activity.progressBar.setVisibility(View.GONE);
            }
            else {
				activity.progressBar.setVisibility(View.GONE);
				activity.showToast(activity.getResources().getString(R.string.no_result_found));
            }
        }
    }
}
