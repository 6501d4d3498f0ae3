/*
 * Observable source that attaches a media file to a share intent and launches it on subscription.
 * IntentSharingManager turns the file path into a content URI, which is set as EXTRA_STREAM. With
 * a package, the intent is restricted to that app and started directly. Without one, it goes
 * through the system chooser.
 */
package com.cyrotro.picplaypost.manager.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.cyrotro.picplaypost.china.R;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

class IntentMediaOnSubscribe implements Observable.OnSubscribe<Share.Event> {
  final IntentSharingManager manager;
  final Context context;
  final String mediaPath;
  final boolean isVideo;
  final Intent intent;
  final String packageName; //if packageName == null -> Android Chooser

  IntentMediaOnSubscribe(IntentSharingManager manager, Context context, String mediaPath, boolean isVideo, Intent intent, String packageName) {
    this.manager = manager;
    this.context = context;
    this.mediaPath = mediaPath;
    this.isVideo = isVideo;
    this.intent = intent;
    this.packageName = packageName;
  }

  @Override
  public void call(Subscriber<? super Share.Event> subscriber) {
      String contentUri = manager.getMediaContentUriFromFilePath(context, mediaPath, isVideo);
      intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUri));

      //Package = External Share
      if (packageName != null) {
          intent.setPackage(packageName);
          try {
              context.startActivity(intent);
              // A direct launch completes without emitting SHARED, since the target app reports
              // nothing back.
              subscriber.onCompleted();
          } catch (Exception e) {
              // Any failure to start is sent as onError first, then shown in a toast and logged.
              subscriber.onError(e);
              Toast.makeText(context, R.string.toast_error_generic_share,Toast.LENGTH_LONG).show();
              Timber.e(e, "Sharing error, attachment to large");
          }
      }
      //Package = Android Chooser Intent
      else {
          try {
              context.startActivity(Intent.createChooser(intent, context.getText(R.string.title_share)));

              // SHARED is emitted as soon as the chooser opens, before the user picks an app.
              subscriber.onNext(Share.Event.SHARED);
              subscriber.onCompleted();

          } catch (ActivityNotFoundException e) {
              // With no app able to handle the intent, the stream completes empty, without a toast
              // or an error.
              subscriber.onCompleted();
          }
      }
  }


}
