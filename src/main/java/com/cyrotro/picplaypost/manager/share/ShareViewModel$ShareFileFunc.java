package com.cyrotro.picplaypost.manager.share;

import rx.Observable;
import rx.functions.Func1;

/**
 * Hands the prepared file or address to the share. A share that answers null reports through its
 * own dialogs and toasts, so it counts as a stream with no events.
 */
class ShareViewModel$ShareFileFunc implements Func1<String, Observable<Share.Event>> {
    final ShareViewModel viewModel;
    final Share share;

    ShareViewModel$ShareFileFunc(ShareViewModel viewModel, Share share) {
        this.viewModel = viewModel;
        this.share = share;
    }

    @Override
    public Observable<Share.Event> call(String fileToShare) {
        Observable<Share.Event> events = share.shares(fileToShare, viewModel.isVideo());
        return events == null ? Observable.<Share.Event>empty() : events;
    }
}
