package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;

import rx.Observable;

/**
 * Pictures go as a message attachment and videos as their Playground link in the message text;
 * the chooser offers the messaging apps.
 */
public class SMSShare extends PlaygroundShare {
    private final IntentSharingManager intentSharingManager;

    public SMSShare(Activity activity, Playground playground, IntentSharingManager intentSharingManager) {
        super(activity, "SMS", SocialService.SMS, playground);
        this.intentSharingManager = intentSharingManager;
    }

    @Override
    public boolean isExternalShare() {
        return true;
    }

    @Override
    public Observable<Event> shareLink(String link, String shareText, boolean isVideo) {
        // The sms: uri has no number, so the user picks the recipient.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        // sms_body is the extra that messaging apps read for the prefilled text; here it holds
        // only the link.
        intent.putExtra("sms_body", link);
        return intentSharingManager.startIntent(activity, intent, null);
    }

    @Override
    public Observable<Event> shareImage(String fileToShare) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The wildcard type lets every app that takes images appear in the chooser.
        intent.setType("image/*");
        return intentSharingManager.shareImageFile(activity, fileToShare, intent, null);
    }
}
