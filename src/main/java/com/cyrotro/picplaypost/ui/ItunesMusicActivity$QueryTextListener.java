/*
 * Runs a music search when the user submits a query. It switches from the trending list to the
 * search list, clears earlier results, replaces any running search and logs an analytics event.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.SearchView;

class ItunesMusicActivity$QueryTextListener implements SearchView.OnQueryTextListener {
	final ItunesMusicActivity activity;

	ItunesMusicActivity$QueryTextListener(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// Closing the search later then leaves the trending banner hidden.
		activity.trendingBannerVisible = false;
		activity.searchView.onActionViewCollapsed();
		activity.searchTextView.setText(text);
		activity.progressBar.setVisibility(View.VISIBLE);
		if (activity.searchItemContainer.getChildCount() > 0) {
			// With earlier results the list dims to 0.2 instead of vanishing. SearchResultsAction
			// fades it back to 1 when the new rows arrive.
			activity.searchBouncyList.setAlpha(0.2f);
			activity.searchItemContainer.removeAllViews();
		}
		else {
			activity.searchBouncyList.setAlpha(0f);
		}
		activity.trendBouncyList.setVisibility(View.GONE);
		activity.searchBouncyList.setVisibility(View.VISIBLE);
		// Unsubscribing first keeps an older query's results from being appended to the cleared
		// container.
		if (activity.searchSubscription != null) activity.searchSubscription.unsubscribe();
		activity.searchSubscription = activity.searchMusic(text);
		activity.trackEvent("Search Song", text, text);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}
}
