/*
 * Observable source for saving to the gallery. Each subscription asks the media scanner to index
 * the file at mediaPath, shows a "saved" toast, then emits SHARED and completes. Because it shows
 * a Toast, it must be subscribed on a thread with a Looper, normally the main thread.
 */
package com.cyrotro.picplaypost.manager.share;

import android.widget.Toast;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.utils.MediaScanner;

import rx.Observable;
import rx.Subscriber;

class GallerySaveOnSubscribe implements Observable.OnSubscribe<Share.Event> {
  final Gallery gallery;
  final String mediaPath;

  GallerySaveOnSubscribe(Gallery gallery, String path) {
    this.gallery = gallery;
    this.mediaPath = path;
  }

  @Override
  public void call(Subscriber<? super Share.Event> subscriber) {
    new MediaScanner(gallery.activity).scanFile(mediaPath);
    Toast.makeText(gallery.activity, gallery.activity.getString(R.string.gallery_saved), Toast.LENGTH_SHORT).show();

    subscriber.onNext(Share.Event.SHARED);
    subscriber.onCompleted();
  }
}
