package com.cyrotro.picplaypost.ui;

import android.view.View;

/**
 * The search field opens: the trending banner goes while it is open.
 */
class ItunesMusicActivity$9 implements View.OnClickListener {
	final ItunesMusicActivity activity;

	ItunesMusicActivity$9(ItunesMusicActivity activity) {this.activity = activity;}

	@Override
	public void onClick(View v) {
		activity.trendingBanner.setVisibility(View.GONE);
	}
}
