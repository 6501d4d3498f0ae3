/*
 * Names the WeChat package for ExternalIntentShare and overrides nothing, so the base class
 * decides how it shares.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class WeChatShare extends ExternalIntentShare {
    public WeChatShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_WECHAT, "WeChat", intentSharingManager);
    }
}
