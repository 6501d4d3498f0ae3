package com.cyrotro.picplaypost.manager.share;

import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import rx.functions.Action1;

/**
 * Records each finished share for the share's target. Other events, null included, are not
 * recorded.
 */
class ShareViewModel$TrackShareAction implements Action1<Share.Event> {
    final ShareViewModel viewModel;
    final Share share;

    ShareViewModel$TrackShareAction(ShareViewModel viewModel, Share share) {
        this.viewModel = viewModel;
        this.share = share;
    }

    @Override
    public void call(Share.Event event) {
        if (event == Share.Event.SHARED) {
            MixPanelManager.getInstance(viewModel.activity).trackShare(viewModel.activity, share.getName());
        }
    }
}
