/*
 * Shares links and images through the Facebook SDK's native share dialogs. When a native dialog
 * can't be shown, links fall back to a web feed dialog and images to a chooser intent. Results
 * arrive later, through onActivityResult or the feed dialog listener, and are pushed into a
 * PublishSubject. Each share call completes the previous subject and creates a new one, so only
 * the latest call's subscriber gets the outcome. The hosting activity must forward
 * onActivityResult and the lifecycle calls so UiLifecycleHelper can match pending dialog calls.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.picplaypost.china.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class FacebookShare extends PlaygroundShare {
    /**
     * Request code of the chooser fallback. onActivityResult uses it to tell that result apart
     * from SDK dialog results.
     */
    private static final int REQUEST_ID = 4;
    private UiLifecycleHelper uiHelper;
    /**
     * Replaced on every share call. Callbacks emit into whichever subject is current at the time
     * the result arrives.
     */
    PublishSubject<Event> subject;

    public FacebookShare(Activity activity, Bundle savedInstanceState, Playground playground) {
        super(activity, "Facebook", SocialService.FACEBOOK, playground);

        uiHelper = new UiLifecycleHelper(activity, null);
        // Restores pending dialog calls from the saved state, so a result that arrives after the
        // activity is recreated can still be matched.
        uiHelper.onCreate(savedInstanceState);
        subject = PublishSubject.create();
        // Set after the superclass constructor returns, so the Facebook app package is the value
        // in effect.
        packageName = ExternalIntentShare.PACKAGE_NAME_FACEBOOK;
        Timber.tag("FacebookShare");
    }

    @Override
    public Observable<Event> shareLink(String link, String shareText, boolean isVideo) {
        // Completing the old subject ends an earlier subscriber's stream without an event before
        // the new share starts. A PublishSubject replays nothing, so callers must subscribe to the
        // returned observable before the result comes back.
        subject.onCompleted();
        subject = PublishSubject.create();

        // The native dialog needs an installed Facebook app that supports it. Otherwise the web
        // feed dialog is used.
        if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
                    .setLink(link)
                    .build();

            // Registers the pending call so that uiHelper can route its result in
            // onActivityResult.
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            shareLinkFallback(link);
        }

        return subject.asObservable();
    }

    @Override
    public Observable<Event> shareImage(String path) {
        // Like shareLink, ends the previous subscriber's stream and answers on a fresh subject.
        subject.onCompleted();
        subject = PublishSubject.create();

        // Same pattern as shareLink, but checks for the PHOTOS dialog feature and sends a
        // single-file list.
        if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.PHOTOS)) {

            List<File> files = Arrays.asList(new File(path));
            FacebookDialog dialog = new FacebookDialog.PhotoShareDialogBuilder(activity)
                    .addPhotoFiles(files)
                    .build();

            uiHelper.trackPendingDialogCall(dialog.present());
        } else {
            shareImageFallback(path);
        }

        return subject.asObservable();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the chooser fallback. RESULT_OK becomes SHARED; any other code, including the
        // user backing out, becomes CANCELED. The stream then completes.
        if (requestCode == REQUEST_ID)  {
            if (resultCode == Activity.RESULT_OK) {
                subject.onNext(Event.SHARED);
                subject.onCompleted();
            } else {
                subject.onNext(Event.CANCELED);
                subject.onCompleted();
            }
        } else {
            // Any other request code goes to uiHelper, which matches it to the tracked pending
            // dialog call and invokes this callback.
            uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    // Subscribers receive a null event just before the error, so onNext handlers
                    // must accept null.
                    subject.onNext(null);
                    subject.onError(error);
                }

                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    // False means the user dismissed the native dialog, which is reported as
                    // CANCELED rather than as an error.
                    if (FacebookDialog.getNativeDialogDidComplete(data)) {
                        subject.onNext(Event.SHARED);
                        subject.onCompleted();
                    } else {
                        subject.onNext(Event.CANCELED);
                        subject.onCompleted();
                    }
                }
            });
        }
    }

    @Override
    public boolean isExternalShare() {
        return true;
    }

    @Override
    public void onResume() {
        uiHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        uiHelper.onDestroy();
    }


    private void shareImageFallback(String path) {
        // Attaches the image as a file URI, not a content URI.
        Uri uri = Uri.fromFile(new File(path));
        String applicationId = activity.getString(R.string.facebook_app_id);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        // Add content
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra("com.facebook.platform.extra.APPLICATION_ID", applicationId);
        share.putExtra("com.facebook.platform.extra.APPLICATION_ID", applicationId);
        Intent chooser = Intent.createChooser(share, "Share");
        // The result returns with REQUEST_ID to the first branch of onActivityResult.
        activity.startActivityForResult(chooser, REQUEST_ID);
    }

    private void shareLinkFallback(String link) {
        Bundle params = new Bundle();
        params.putString("link", link);
        // Builds the feed dialog on the currently active Facebook session, with the link as its
        // only parameter.
        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle bundle, FacebookException e) {
                        // Any null bundle, from either a cancel or an error, is reported as
                        // CANCELED. The exception is not forwarded to the subject.
                        if (bundle != null) {
                            subject.onNext(Event.SHARED);
                            subject.onCompleted();
                        } else {
                            subject.onNext(Event.CANCELED);
                            subject.onCompleted();
                        }
                    }
                })
                .build();

        feedDialog.show();
    }
}
