/*
 * Callback for a finished RenRen video share: it shows a toast with the label_shared text, then
 * completes RenRen's video subject, which ends the subscription RenRen's constructor made on it.
 */
package com.cyrotro.picplaypost.manager.share;

import com.cyrotro.picplaypost.china.R;

import rx.functions.Action1;

class RenRen$VideoCaptionListener$SharedAction implements Action1<String> {
    final RenRen$VideoCaptionListener listener;

    RenRen$VideoCaptionListener$SharedAction(RenRen$VideoCaptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void call(String s) {
        listener.renRen.showToastMessage(listener.renRen.activity.getResources().getString(R.string.label_shared));
        listener.renRen.videoPublishSubject.onCompleted();
    }
}
