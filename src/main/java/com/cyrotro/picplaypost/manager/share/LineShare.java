/*
 * Shares to Line through the inherited package-targeted intent flow, with unreduced, non-square
 * video. It reports that it can also take images.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class LineShare extends ExternalIntentShare {

    public LineShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_LINE, "Line", intentSharingManager);
    }

    @Override
    public boolean canHandleImage() {
        return true;
    }


}
