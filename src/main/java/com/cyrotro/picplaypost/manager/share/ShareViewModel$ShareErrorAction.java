/*
 * Error callback of the render and share chain. It logs the throwable, clears exporting, and then
 * sends one user-facing message.
 */
package com.cyrotro.picplaypost.manager.share;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.picplaypost.china.R;

import rx.functions.Action1;

import timber.log.Timber;

/**
 * A failed render or share ends the export and puts its message on the error stream.
 */
class ShareViewModel$ShareErrorAction implements Action1<Throwable> {
    final ShareViewModel viewModel;

    ShareViewModel$ShareErrorAction(ShareViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void call(Throwable throwable) {
        Timber.e(throwable, "Sharing failed");
        viewModel.exporting.onNext(false);
        // A FlambeSDKException gives its own text, localized for the activity. Any other
        // throwable, or a null one (since instanceof is false), gets the generic share-error
        // string.
        viewModel.errorStream.onNext(throwable instanceof FlambeSDKException
                ? ((FlambeSDKException) throwable).getLocalizedMessage(viewModel.activity)
                : viewModel.activity.getString(R.string.toast_error_generic_share));
    }
}
