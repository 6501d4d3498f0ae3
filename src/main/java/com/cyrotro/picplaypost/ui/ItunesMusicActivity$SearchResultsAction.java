/*
 * Fills the search list from a search response on the main thread. It adds one item_music row per
 * result, each tagged with an ITuneController that shares the activity's handler and row observer,
 * and then fades the list in. A null or empty result list shows a no-result toast instead.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.controls.listview.ITuneController;
import com.mixcord.itunesmusicsdk.model.ItemSearch;
import com.mixcord.itunesmusicsdk.model.SearchedMusic;

import rx.functions.Action1;

class ItunesMusicActivity$SearchResultsAction implements Action1 {

	final ItunesMusicActivity activity;

	ItunesMusicActivity$SearchResultsAction(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void call(final Object searchedMusic) {
		showSearchResults((SearchedMusic)searchedMusic);
	}

	public void showSearchResults(final SearchedMusic searchedMusic) {
		activity.progressBar.setVisibility(View.GONE);
		activity.searchResults = searchedMusic.getResults();
		if (activity.searchResults != null && activity.searchResults.size() >= 1) {
			View itemView = activity.trendingItemContainer.getChildAt(0);
			// useAlways is copied from the first trending row's tag, which must be an
			// ItunesMusicActivity$SubActivity. When there are no trending rows, it is false.
			boolean useAlways = itemView != null ? ((ItunesMusicActivity$SubActivity)itemView.getTag()).isUseAlways():false;
			int index = 0;
			for (ItemSearch searchItem : activity.searchResults) {
				View convertView = View.inflate(activity.getApplicationContext(), R.layout.item_music, null);
				convertView.setTag(new ITuneController(activity.getApplicationContext(), convertView, searchItem, index++, activity.handler, useAlways, activity.observer));
				// Rows are appended here, and QueryTextListener empties the container before each
				// search.
				activity.searchItemContainer.addView(convertView);
			}
			activity.searchBouncyList.animate().alpha(1f).setDuration(1000).start();
		} else {
			activity.showToast(activity.getResources().getString(R.string.no_result_found));
		}
	}
}
