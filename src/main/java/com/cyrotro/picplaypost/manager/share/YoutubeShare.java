package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

/**
 * Videos only, so showShare lists it only when the collage is a video.
 */
public class YoutubeShare extends ExternalIntentShare {
    public YoutubeShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_YOUTUBE, "YouTube", intentSharingManager);
    }

    @Override
    public boolean canHandleImage() {
        return false;
    }
}
