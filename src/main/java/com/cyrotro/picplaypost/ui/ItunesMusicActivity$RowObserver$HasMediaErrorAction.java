/*
 * Handles a failed hasMedia check. It logs the error, hides the activity's progress bar and, if
 * the row has a buy button, makes that button fully opaque and clickable again.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import com.cyrotro.picplaypost.china.R;

import rx.functions.Action1;

import timber.log.Timber;

class ItunesMusicActivity$RowObserver$HasMediaErrorAction implements Action1 {

	final ItunesMusicActivity$RowObserver outer;
	final ItunesMusicActivity$SubActivity subActivity;

	ItunesMusicActivity$RowObserver$HasMediaErrorAction(final ItunesMusicActivity$RowObserver outer, final ItunesMusicActivity$SubActivity subActivity) {
		this.outer = outer;
		this.subActivity = subActivity;
	}

	@Override
	public void call(final Object error) {
		onHasMediaError((Throwable)error);
	}

	/**
	 * Unlike the success path, this path never calls the row's prepare.
	 */
	public void onHasMediaError(final Throwable e) {
		Timber.e(e, "");
		outer.activity.progressBar.setVisibility(View.GONE);
		final View buyButton = subActivity.findButton(R.id.idMSIBuyButton);
		if(buyButton !=null) {
			buyButton.setAlpha(1f);
			buyButton.setClickable(true);
		}
	}
}
