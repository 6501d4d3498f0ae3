/*
 * Starts another app through its package's launch intent, passing the media path as an
 * EXTRA_MEDIA_PATH extra after showing a guide toast. As an OnSubscribe it does nothing until the
 * Observable built from it is subscribed. It emits SHARED as soon as startActivity returns, not
 * when the other app finishes.
 */
package com.cyrotro.picplaypost.manager.share;

import android.content.Intent;
import android.widget.Toast;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.share.Share.Event;

import rx.Observable;
import rx.Subscriber;

class Vine$LaunchOnSubscribe implements Observable.OnSubscribe<Event> {
    final String packageName;
    final String mediaPath;
    final Vine vine;

    Vine$LaunchOnSubscribe(Vine vine, String packageName, String mediaPath) {
        this.vine = vine;
        this.packageName = packageName;
        this.mediaPath = mediaPath;
    }

    @Override
    public void call(Subscriber<? super Event> subscriber) {
        Toast.makeText(vine.activity, vine.activity.getText(R.string.toast_vine_guide), Toast.LENGTH_LONG).show();
        // getLaunchIntentForPackage returns null when the package is not installed, so the app
        // named by packageName must be installed before putExtra runs.
        Intent intent = vine.activity.getPackageManager().getLaunchIntentForPackage(packageName);
        intent.putExtra("EXTRA_MEDIA_PATH", mediaPath);
        // setFlags replaces any flags the launch intent already had with FLAG_ACTIVITY_NEW_TASK
        // alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        vine.activity.startActivity(intent);

        subscriber.onNext(Event.SHARED);
        subscriber.onCompleted();
    }
}
