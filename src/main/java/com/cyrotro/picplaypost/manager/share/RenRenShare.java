/*
 * An ExternalIntentShare for PACKAGE_NAME_RENREN with no overrides; all of its behaviour is
 * inherited.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class RenRenShare extends ExternalIntentShare {
    public RenRenShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_RENREN, "RenRen", intentSharingManager);
    }
}
