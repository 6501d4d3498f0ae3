package com.cyrotro.picplaypost.manager.share;

import com.cyrotro.picplaypost.china.R;

import rx.functions.Action1;

/**
 * Success callback of the video caption dialog. It shows the shared label, then completes the
 * video subject.
 */
class RenRen$11$1 implements Action1<String> {
    final RenRen$11 listener;

    RenRen$11$1(RenRen$11 listener) {
        this.listener = listener;
    }

    @Override
    public void call(String s) {
        listener.renRen.showToastMessage(listener.renRen.activity.getResources().getString(R.string.label_shared));
        listener.renRen.videoPublishSubject.onCompleted();
    }
}
