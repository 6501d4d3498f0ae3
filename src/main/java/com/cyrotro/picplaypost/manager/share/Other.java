package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyrotro.picplaypost.china.R;

import java.io.File;

import rx.Observable;
import rx.Subscriber;

/**
 * Any other app: the system chooser with the file or the link. SHARED means the chooser opened.
 */
public class Other extends Share {
    public Other(Activity activity) {
        super(activity, "Other", false, false);
    }

    @Override
    public Observable<Event> shareLink(String link, String shareText, boolean isVideo) {
        return choose(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
    }

    @Override
    public Observable<Event> shareImage(String fileToShare) {
        return choose(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileToShare))));
    }

    @Override
    public Observable<Event> shareVideo(String fileToShare) {
        return choose(new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileToShare))));
    }

    private Observable<Event> choose(final Intent intent) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {
                activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.title_share)));
                subscriber.onNext(Event.SHARED);
                subscriber.onCompleted();
            }
        });
    }
}
