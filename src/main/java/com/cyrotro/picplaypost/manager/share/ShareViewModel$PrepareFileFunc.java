package com.cyrotro.picplaypost.manager.share;

import rx.Observable;
import rx.functions.Func1;

/**
 * Prepares the render for the share: an upload already made is used again, otherwise the share
 * prepares the video or the picture (a Playground share uploads the video here).
 */
class ShareViewModel$PrepareFileFunc implements Func1<String, Observable<String>> {
    final ShareViewModel viewModel;
    final Share share;

    ShareViewModel$PrepareFileFunc(ShareViewModel viewModel, Share share) {
        this.viewModel = viewModel;
        this.share = share;
    }

    @Override
    public Observable<String> call(String path) {
        boolean isVideo = viewModel.isVideo();
        if (share.willUploadToPlayground(isVideo) && viewModel.lastUploadedToPlayground != null) {
            return Observable.just(viewModel.lastUploadedToPlayground.url);
        }
        if (isVideo) {
            return share.prepareVideo(path, viewModel.getMetaData(share), viewModel.updateProgress);
        }
        return share.prepareImage(path, viewModel.updateProgress);
    }
}
