/*
 * Plays a cached music video with a media controller, labelled with the artist name and album
 * title from the starting intent. onCreate binds the views and builds the caching helper over the
 * external storage root. It then posts the view setup to a main-thread handler, so that setup runs
 * after onCreate returns. The posted task searches the helper's music-videos directory with
 * findFileContaining for "musicvideo", and playback starts once the player is prepared.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;

import java.io.File;

import timber.log.Timber;

public class MusicVideoViewActivity extends Activity {

  // bound by MusicVideoViewActivity$$ViewInjector
  ProgressBar progressBar;
  VideoView videoViewer;
  ImageView playButton;
  TextView label1;
  TextView label2;

  MediaController mediaController;

  OnlineContentCachingUtil cachingUtil;

  private Handler handler;

  /**
   * Holds this activity so the anonymous Runnable can pass it as the MediaController's context,
   * because inside the Runnable plain this would be the Runnable.
   */
  MusicVideoViewActivity self;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_viewer);

    ButterKnife.inject(this);

    self = this;
    handler = new Handler();

    cachingUtil = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

    final Intent intent = getIntent();
    // Without an intent nothing is set up: the labels stay empty and no video is loaded.
    if (intent != null) {

      final String artistName = intent.getStringExtra("album.artist.name");
      final String albumTitle = intent.getStringExtra("album.title");

      // init views
      handler.post(new Runnable() {
        @Override
        public void run() {
          playButton.setClickable(false);
          playButton.setAlpha(0.8f);

          label1.setText(artistName);
          label2.setText(albumTitle);

          mediaController = new MediaController(self);

          // Any exception while resolving the directory or loading the file, including one thrown
          // by get(), is caught and logged, and the screen is left without a video.
          try {
            File dir = new File(cachingUtil.getMusicVideosDir().get());
            if (dir != null) {
              File file = cachingUtil.findFileContaining(dir, "musicvideo");
              if (file != null) {
                String path = file.getAbsolutePath();
                if (path != null) {
                  videoViewer.setMediaController(mediaController);
                  videoViewer.setVideoURI(Uri.parse(path));
                  videoViewer.requestFocus();

                  videoViewer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                      // Rewinds to position zero before starting, so each prepare begins playback
                      // from the start.
                      mp.seekTo(0);
                      mp.start();
                    }
                  });
                }
              }
            }
          } catch (Exception e) {
            Timber.e(e, "");
          }
        }
      });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
