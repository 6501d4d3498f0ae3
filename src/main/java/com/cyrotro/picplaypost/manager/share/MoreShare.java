/*
 * Builds Android share-sheet intents for a picture or a video. Each method returns an Observable
 * that does nothing until subscribed; it then sends the file as a file URI through a chooser
 * titled with the label_made_with_picplaypost string, emits SHARED and completes. SHARED only
 * means the chooser was started, not that the user picked a target.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyrotro.picplaypost.china.R;

import java.io.File;

import rx.Observable;
import rx.Subscriber;

public class MoreShare extends ExternalIntentShare {

    public MoreShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, "More", intentSharingManager);
    }

    @Override
    public boolean canHandleImage() {
        return true;
    }

    @Override
    public Observable<Event> shareImage(final String mediaPath) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The wildcard image MIME type lets any app that accepts images appear in the
                // chooser.
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaPath)));
                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.label_made_with_picplaypost)));

                // Emitted right after startActivity returns, so a user who dismisses the chooser
                // still produces SHARED.
                subscriber.onNext(Event.SHARED);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Event> shareVideo(final String mediaPath) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Same flow as shareImage, with the video MIME type.
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaPath)));
                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.label_made_with_picplaypost)));

                subscriber.onNext(Event.SHARED);
                subscriber.onCompleted();
            }
        });
    }
}
