/*
 * Shares through the package named by PACKAGE_NAME_QQ; canHandleImage returns false, so
 * ShareViewModel.showShare offers it only when the content is a video.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class QQShare extends ExternalIntentShare {
    public QQShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_QQ, "QQ", intentSharingManager);
    }

    @Override
    public boolean canHandleImage() {
        return false;
    }
}
