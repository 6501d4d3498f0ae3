/*
 * The base ExternalIntentShare pointed at PACKAGE_NAME_SINAWEIBO, with no overrides of its own.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class WeiboShare extends ExternalIntentShare {
    public WeiboShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_SINAWEIBO, "Weibo", intentSharingManager);
    }
}
