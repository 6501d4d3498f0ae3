/*
 * Shares to mixi. Images and links use the inherited intent flow, but a video is not attached to a
 * send intent. Instead, a guide toast is shown and the mixi app is opened from its launch intent,
 * which carries the video path in an extra. SHARED is emitted as soon as the app is started.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.cyrotro.picplaypost.china.R;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class MixiShare extends ExternalIntentShare {
    /**
     * Extra key under which the launch intent carries the video file path.
     */
    public static final String VIDEO_MEDIA_PATH = "EXTRA_MEDIA_PATH";

    public MixiShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_MIXI, "mixi", intentSharingManager);
    }

    @Override
    public boolean canHandleImage() {
        return true;
    }

    @Override
    public boolean isExternalShare() {
        return true;
    }

    @Override public Observable<Event> shareVideo(final String videoPath) {
        final String packageName = getPackageName();

        return Observable.create(new Observable.OnSubscribe<Share.Event>() {
            @Override
            public void call(Subscriber<? super Share.Event> subscriber) {
                Toast.makeText(activity, activity.getText(R.string.toast_mixi_guide), Toast.LENGTH_LONG).show();
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.putExtra(VIDEO_MEDIA_PATH, videoPath);
                // Starts mixi in a new task, replacing the launch intent's default flags.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

                subscriber.onNext(Share.Event.SHARED);
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }


}
