/*
 * An ExternalIntentShare bound to PACKAGE_NAME_INSTAGRAM. All intent building comes from the base
 * class; only the duration limit is overridden.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

import com.cyrotro.flambesdk.util.FlambeHttpClient;

/**
 * Instagram takes square posts and videos of up to 15 seconds.
 */
public class InstagramShare extends ExternalIntentShare {
    public InstagramShare(Activity activity, IntentSharingManager intentSharingManager, FlambeHttpClient httpClient) {
        super(activity, false, true, PACKAGE_NAME_INSTAGRAM, "Instagram", intentSharingManager);
    }

    @Override
    public int durationLimitInSeconds() {
        // The limit is in seconds, not milliseconds.
        return 15;
    }
}
