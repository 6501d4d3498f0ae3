/*
 * Shares to KakaoTalk through the inherited package-targeted intent flow, with unreduced,
 * non-square video. It reports that it can also take images.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class KakaoTalkShare extends ExternalIntentShare {

    public KakaoTalkShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_KAKAOTALK, "KakaoTalk", intentSharingManager);
    }

    @Override
    public boolean canHandleImage() {
        return true;
    }
}
