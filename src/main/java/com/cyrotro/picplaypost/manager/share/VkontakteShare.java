/*
 * Targets PACKAGE_NAME_VKONTAKTE through ExternalIntentShare and overrides nothing, so the base
 * class decides every behaviour.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class VkontakteShare extends ExternalIntentShare {
    public VkontakteShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_VKONTAKTE, "VKontakte", intentSharingManager);
    }
}
