/*
 * Callback for a finished RenRen image share: it shows a toast with the button_share text, then
 * completes RenRen's image subject, which ends the subscription RenRen's constructor made on it.
 */
package com.cyrotro.picplaypost.manager.share;

import com.cyrotro.picplaypost.china.R;

import rx.functions.Action1;

class RenRen$ImageCaptionListener$SharedAction implements Action1<String> {
    final RenRen$ImageCaptionListener listener;

    RenRen$ImageCaptionListener$SharedAction(RenRen$ImageCaptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void call(String s) {
        listener.renRen.showToastMessage(listener.renRen.activity.getResources().getString(R.string.button_share));
        listener.renRen.imagePublishSubject.onCompleted();
    }
}
