/*
 * Takes the main-thread result of the hasMedia check started in RowObserver.onPreviewStarted and
 * stores it as the tag of the row's use-song button: a HasMediaTag when media exists, no tag
 * otherwise.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.controls.listview.ITuneController.HasMediaTag;

import rx.functions.Action1;

class ItunesMusicActivity$RowObserver$HasMediaAction implements Action1 {

	final ItunesMusicActivity$RowObserver outer;
	final ItunesMusicActivity$SubActivity subActivity;

	ItunesMusicActivity$RowObserver$HasMediaAction(final ItunesMusicActivity$RowObserver outer, final ItunesMusicActivity$SubActivity subActivity) {
		this.outer = outer;
		this.subActivity = subActivity;
	}

	@Override
	public void call(final Object boolResponse) {
		onHasMediaResult((Boolean) boolResponse);
	}

	public void onHasMediaResult(Boolean hasMedia) {
		final View useSongButton = subActivity.findButton(R.id.idMSIUseSongButton);
		if(hasMedia)
			useSongButton.setTag(new HasMediaTag());
		else
			useSongButton.setTag(null);
		// The row is prepared only after the tag is set, in both cases.
		subActivity.prepare();
	}
}
