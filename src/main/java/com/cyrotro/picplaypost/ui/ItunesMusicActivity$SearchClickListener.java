package com.cyrotro.picplaypost.ui;

import android.view.View;

/**
 * The search field opens: the trending banner goes while it is open.
 */
class ItunesMusicActivity$SearchClickListener implements View.OnClickListener {
	final ItunesMusicActivity activity;

	ItunesMusicActivity$SearchClickListener(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void onClick(View v) {
		activity.trendingBanner.setVisibility(View.GONE);
	}
}
