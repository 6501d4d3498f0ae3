/*
 * Sends one analytics event with the given category, action and label, and no value, through the
 * host's EasyTracker. trackEvent posts it to the activity's handler, so it runs on that handler's
 * thread.
 */
package com.cyrotro.picplaypost.ui;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

class ItunesMusicActivity$TrackEventTask implements Runnable {
	final ItunesMusicActivity host;
	final String category;
	final String action;
	final String label;

	ItunesMusicActivity$TrackEventTask(ItunesMusicActivity host, String category, String action, String label) {
		this.host = host;
		this.category = category;
		this.action = action;
		this.label = label;
	}

	@Override
	public void run() {
		MapBuilder params = MapBuilder.createEvent(category, action, label, null);
		EasyTracker.getInstance(host).send(params.build());
	}
}
