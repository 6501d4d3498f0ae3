/*
 * Observable source that launches an already built intent with no attachment. When packageName is
 * set, the intent is started directly. Otherwise it is wrapped in the system chooser.
 */
package com.cyrotro.picplaypost.manager.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cyrotro.picplaypost.china.R;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

class IntentStartOnSubscribe implements Observable.OnSubscribe<Share.Event> {
  final IntentSharingManager manager;
  final String packageName;
  final Context context;
  final Intent intent;

  IntentStartOnSubscribe(IntentSharingManager manager, String packageName, Context context, Intent intent) {
    this.manager = manager;
    this.packageName = packageName;
    this.context = context;
    this.intent = intent;
  }

  @Override
  public void call(Subscriber<? super Share.Event> subscriber) {
    //Package = External Share
      if (packageName != null) {
          // packageName only selects the branch here. The intent must already carry its package,
          // as shareLink sets it.
          try {
              context.startActivity(intent);
              // A direct launch completes with no event. Any exception becomes onError, followed
              // by a toast and a log entry.
              subscriber.onCompleted();
          } catch (Exception e) {
              subscriber.onError(e);
              Toast.makeText(context, R.string.toast_error_generic_share,Toast.LENGTH_LONG).show();
              Timber.e(e, "Sharing error, attachment to large");
          }
      }
        //Package = Android Chooser Intent
        else {
          try {
              context.startActivity(Intent.createChooser(intent, context.getText(R.string.title_share)));

              // SHARED is emitted when the chooser opens. If no app can handle the intent, the
              // stream completes empty.
              subscriber.onNext(Share.Event.SHARED);
              subscriber.onCompleted();

          } catch (ActivityNotFoundException e) {
              subscriber.onCompleted();
          }
      }
  }
}
