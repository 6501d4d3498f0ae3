package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

/**
 * Any other app: with no fixed package, the system chooser offers the file or the link.
 */
public class Other extends ExternalIntentShare {
    public Other(Activity activity) {
        super(activity, false, false, "Other", new IntentSharingManager());
    }
}
