package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

/**
 * Has no fixed package: the chooser lets the user pick the mail app.
 */
public class Email extends ExternalIntentShare {
    public Email(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, "Email", intentSharingManager);
    }
}
