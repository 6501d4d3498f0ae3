/*
 * Completion callback of a share stream. It logs the target's name and pushes false on exporting.
 */
package com.cyrotro.picplaypost.manager.share;

import rx.functions.Action0;

import timber.log.Timber;

/**
 * The share's stream ended: the export is over.
 */
class ShareViewModel$ShareDoneAction implements Action0 {
    final ShareViewModel viewModel;
    final Share share;

    ShareViewModel$ShareDoneAction(ShareViewModel viewModel, Share share) {
        this.viewModel = viewModel;
        this.share = share;
    }

    @Override
    public void call() {
        Timber.i("Export to %s done", share.getName());
        // ShareErrorAction pushes the same false, so exporting ends whether the stream completes
        // or fails.
        viewModel.exporting.onNext(false);
    }
}
