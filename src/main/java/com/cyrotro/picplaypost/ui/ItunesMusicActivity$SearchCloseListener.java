/*
 * When the search view closes, this hides the search list and fades the trending list back in over
 * 1000 ms. It also fades the banner in over 800 ms, but only while trendingBannerVisible is still
 * set.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.SearchView;

class ItunesMusicActivity$SearchCloseListener implements SearchView.OnCloseListener {
	final ItunesMusicActivity activity;

	ItunesMusicActivity$SearchCloseListener(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public boolean onClose() {
		activity.searchBouncyList.setVisibility(View.GONE);
		activity.trendBouncyList.setAlpha(0f);
		activity.trendBouncyList.setVisibility(View.VISIBLE);
		activity.trendBouncyList.animate().setDuration(1000).alpha(1f).start();
		if (activity.trendingBannerVisible) {
			activity.trendingBanner.setVisibility(View.VISIBLE);
			activity.trendingBanner.setAlpha(0f);
			activity.trendingBanner.animate().setDuration(800).alpha(1f).start();
		}
		// Returning false lets the SearchView carry out its own close handling as well.
		return false;
	}
}
