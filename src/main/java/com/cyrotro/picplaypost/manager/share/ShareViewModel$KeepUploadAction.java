package com.cyrotro.picplaypost.manager.share;

import rx.functions.Action1;

/**
 * Keeps the address of an upload, so the next uploading share uses it again.
 */
class ShareViewModel$KeepUploadAction implements Action1<String> {
    final ShareViewModel viewModel;
    final Share share;

    ShareViewModel$KeepUploadAction(ShareViewModel viewModel, Share share) {
        this.viewModel = viewModel;
        this.share = share;
    }

    @Override
    public void call(String url) {
        if (share.willUploadToPlayground(viewModel.isVideo())) {
            viewModel.lastUploadedToPlayground = new ShareViewModel$UrlShare(url, share);
        }
    }
}
