/*
 * Acts for the activity when a music row reports an action: starting a preview, opening the track
 * in the store or using the song. Each new preview resets the previous row and replaces the
 * running hasMedia check, so the activity's currentSubActivity and hasMediaSubscription always
 * refer to the latest row.
 */
package com.cyrotro.picplaypost.ui;

import android.net.Uri;
import android.view.View;

import com.mixcord.itunesmusicsdk.model.ItemITune;

import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class ItunesMusicActivity$RowObserver implements ItunesMusicActivity$Observer {

	final ItunesMusicActivity activity;

	ItunesMusicActivity$RowObserver(ItunesMusicActivity activity) {
		this.activity = activity;
	}

	@Override
	public void setProgressVisibility(final int visibility) {
		activity.progressBar.setVisibility(visibility);
	}

	@Override
	public void onPreviewStarted(final ItunesMusicActivity$SubActivity subActivity) {
		activity.progressBar.setVisibility(View.VISIBLE);
		if (activity.currentSubActivity != null) activity.currentSubActivity.reset();
		activity.currentSubActivity = subActivity;
		// The track id is sent as its int value in decimal, so 123456789 becomes "123456789".
		final String trackId = String.valueOf(subActivity.getItem().getTrackId().intValue());

		// An earlier hasMedia check still running is unsubscribed before this one replaces it.
		if (activity.hasMediaSubscription != null) activity.hasMediaSubscription.unsubscribe();
		activity.hasMediaSubscription = AndroidObservable.bindActivity(activity, activity.iTunesApi.hasMedia(
				                                                activity, trackId)).subscribeOn(Schedulers.io()).observeOn(
				                                                AndroidSchedulers.mainThread()).subscribe(
				                                                new ItunesMusicActivity$RowObserver$HasMediaAction(this, subActivity),
				                                                new ItunesMusicActivity$RowObserver$HasMediaErrorAction(this, subActivity));
	}

	@Override
	public void onOpenInStore(ItunesMusicActivity$SubActivity subActivity) {
		final Uri uri = Uri.parse(subActivity.getItem().getTrackViewUrl());
		activity.openTrackUrl(uri);
	}

	@Override
	public void onUseSong(ItunesMusicActivity$SubActivity subActivity) {
		if(subActivity.isUseAlways())
			activity.downloadPreview(subActivity);
		else
			activity.downloadSong(subActivity);
		ItemITune item = subActivity.getItem();
		// trackEvent takes the label before the action, so the preview URL becomes the label and
		// the censored track name the action.
		activity.trackEvent("Use Song", item.getPreviewUrl(), item.getTrackCensoredName());
	}
}
