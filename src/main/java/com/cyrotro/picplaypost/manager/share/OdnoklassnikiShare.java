/*
 * Shares through the package named by PACKAGE_NAME_ODNOKLASSNIKI, and canHandleImage returns true,
 * so ShareViewModel.showShare offers it for pictures and videos.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class OdnoklassnikiShare extends ExternalIntentShare {
    public OdnoklassnikiShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_ODNOKLASSNIKI, "Odnoklassniki", intentSharingManager);
    }

    @Override
    public boolean canHandleImage() {
        return true;
    }
}
