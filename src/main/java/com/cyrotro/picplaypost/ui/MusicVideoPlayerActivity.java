/*
 * Shows a music video preview on a TextureView and finishes with RESULT_OK or RESULT_CANCELED for
 * the caller. onCreate reads the labels from the intent and posts the UI setup and playVideo to
 * the main-thread handler. playVideo registers the activity as the surface listener, and once a
 * surface exists onSurfaceTextureAvailable builds a MediaPlayer on it and prepares it
 * asynchronously. preparedListener then starts playback, and the play button toggles pause and
 * resume. onPause and onDestroy release the player and its Surface, and onResume builds them again
 * if a player had been created before.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

import timber.log.Timber;

public class MusicVideoPlayerActivity extends PPPBaseActivity implements TextureView.SurfaceTextureListener {

    private final String tag = MusicVideoPlayerActivity.class.getSimpleName();

    @InjectView(R.id.idMVPProgress)     ProgressBar progressBar;
    @InjectView(R.id.idMVPTextureView)  TextureView textureView;
    @InjectView(R.id.idMVPPlay)         ImageView playButton;
    @InjectView(R.id.idMVPLabel1)       TextView label1;
    @InjectView(R.id.idMVPLabel2)       TextView label2;

    private MenuItem useMenuItem;
    private String previewUrl;
    private MediaPlayer mediaPlayer;
    private Surface videoSurface;
    private Handler handler;
    /**
     * Set to true once a cached video file is found and a player is created. onResume checks it
     * together with mediaPlayer == null to tell a player released by onPause apart from one never
     * created.
     */
    private boolean started;

    private OnlineContentCachingUtil cachingUtil;

    /**
     * Lets the anonymous Runnables reach the activity, where "this" would mean the Runnable.
     */
    MusicVideoPlayerActivity self;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_top);
        setContentView(R.layout.activity_musicvideo_player);

        self = this;

        // Created on the main thread, so posted Runnables run on the UI thread after onCreate
        // returns.
        handler = new Handler();

        ButterKnife.inject(this);

        Timber.tag(tag);

        mediaPlayer = null;
        started = false;

        // Rooted at the external storage path; onSurfaceTextureAvailable asks it for the music
        // videos folder and the file to play.
        cachingUtil = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(self.getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

        Intent intent = getIntent();
        if (intent != null) {
            previewUrl = intent.getStringExtra("url.preview");
            final String artistName = intent.getStringExtra("album.artist.name");
            final String albumTitle = intent.getStringExtra("album.title");

            // With a null intent nothing is posted, so the listener is never set and no video
            // plays.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    self.updateAds(new int[] {R.id.adBanner}, true);

                    playButton.setClickable(false);
                    playButton.setAlpha(0.2f);
                    textureView.setAlpha(0.0f);
                    label1.setText(artistName);
                    label2.setText(albumTitle);
                    playVideo();
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            if (mediaPlayer == null) {
                File folder = new File(cachingUtil.getMusicVideosDir().get());
                if (folder != null ) {
                    // Plays the cached file whose name contains "musicvideo" from the music videos
                    // folder; if none is found, no player is created and the progress bar stays
                    // visible.
                    File preview = cachingUtil.findFileContaining(folder, "musicvideo");
                    if (preview != null) {

                        String path = preview.getAbsolutePath();

                        if (path != null) {

                            // Fades the view from 0 to 1 over 3000 ms, starting before preparation
                            // completes.
                            textureView.animate().alpha(1.0f).setDuration(3000).start();

                            mediaPlayer = new MediaPlayer();
                            // Setting this flag here lets onResume rebuild the player after
                            // onPause releases it.
                            started = true;
                            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(path));
                            mediaPlayer.setOnPreparedListener(preparedListener);
                            mediaPlayer.setOnCompletionListener(completionListener);
                            // Kept in a field so onPause and onDestroy can release this Surface
                            // along with the player.
                            videoSurface = new Surface(surface);
                            mediaPlayer.setSurface(videoSurface);
                            // Returns at once; playback begins in preparedListener's onPrepared,
                            // not here.
                            mediaPlayer.prepareAsync();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the progress bar keeps spinning and the button stays
            // disabled.
            Timber.i(e, "Failed onSurfaceTextureAvailable");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surface.release();
        // Returning false tells TextureView that the listener releases the SurfaceTexture itself,
        // which is why it is released on the line above.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Posts the listener registration and the view reveal, and always returns false.
     */
    final boolean playVideo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    textureView.setSurfaceTextureListener(self);

                    textureView.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    Timber.e(e, "Exception playVideo");
                }
            }
        });
        return false;
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Once the player is prepared, the spinner is hidden, the button becomes clickable and
            // fades out over 3000 ms, and playback starts.
            progressBar.setVisibility(View.GONE);

            playButton.setClickable(true);
            playButton.animate().setDuration(3000).alpha(0.0f).start();

            mp.start();
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

        }
    };

    @OnClick(R.id.idMVPPlay)
    public void onClickPlayButton() {

        // Stops any running fade so the button is fully visible while it is toggled.
        playButton.animate().cancel();
        playButton.setAlpha(1.0f);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {

                // While paused, the button keeps alpha 1.0 and shows ic_pause. Resuming shows
                // ic_play and fades the button over 2000 ms.
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_pause);

            } else {
                // After playback completes, isPlaying is false, so a tap lands here and
                // MediaPlayer starts again from the beginning.
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_play);
                playButton.animate().setDuration(2000).alpha(0.0f).start();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_item, menu);

        // The single item is retitled with action_use; selecting it returns RESULT_OK in
        // onOptionsItemSelected.
        useMenuItem = menu.findItem(R.id.idSingleItem);
        useMenuItem.setTitle(getResources().getString(R.string.action_use));
        useMenuItem.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int id = item.getItemId();

        if (id == R.id.idSingleItem) {
            // The returned intent has no extras; the caller gets only the result code.
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_CANCELED.
        Intent data = new Intent();

        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause released the player and dropped the listener: listen again, and play at once on
        // a surface the view has kept.
        if (started && mediaPlayer == null) {
            textureView.setSurfaceTextureListener(self);
            if (textureView.isAvailable())
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    protected void onPause() {

        // Stop is called only while playing, then the player is released and nulled. started stays
        // true, so onResume creates a new player and the video plays from the start.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            if (videoSurface != null) videoSurface.release();
            // Removing the listener keeps surface callbacks that arrive while paused from building
            // a new player.
            textureView.setSurfaceTextureListener(null);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Same teardown as onPause. The null check skips it when onPause has already released the
        // player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            if (videoSurface != null) videoSurface.release();
            textureView.setSurfaceTextureListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        //Report the activity start to analytics
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        //Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop(this);
    }

}
