package com.cyrotro.picplaypost.manager.share;

import rx.functions.Action1;

/**
 * Keeps a finished render for reuse. An upload of an earlier render no longer matches it.
 */
class ShareViewModel$KeepRenderAction implements Action1<String> {
    final ShareViewModel viewModel;
    final Share share;

    ShareViewModel$KeepRenderAction(ShareViewModel viewModel, Share share) {
        this.viewModel = viewModel;
        this.share = share;
    }

    @Override
    public void call(String path) {
        viewModel.lastRendered = new ShareViewModel$UrlShare(path, share);
        viewModel.lastUploadedToPlayground = null;
        if (viewModel.isVideo()) {
            viewModel.refreshThumbnails(path);
        }
    }
}
