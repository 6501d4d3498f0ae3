/*
 * Drives one row of an iTunes song list: it shows the track's artwork and names, streams a preview
 * of at most 30 seconds through a MediaPlayer, and reports the user's choices to an observer.
 * Tapping the row reveals the player controls and calls onPreviewStarted. prepare builds a new
 * player asynchronously, and onPrepared starts playback through the handler and enables the buy
 * and use buttons. While playing, a self-reposting MediaPlayerOnPlayTask keeps the seek bar and
 * countdown timer in step each second, and the seek bar listener seeks the player the other way.
 * reset and resetButtons release the player and restore the buttons.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.ItunesMusicActivity$Observer;
import com.cyrotro.picplaypost.ui.ItunesMusicActivity$SubActivity;
import com.cyrotro.picplaypost.ui.anim.AlphaSatColorMatrixEvaluator;
import com.cyrotro.picplaypost.ui.anim.AnimateColorMatrixColorFilter;
import com.cyrotro.picplaypost.utils.VideoUtils;
import com.mixcord.itunesmusicsdk.model.ItemITune;

import java.io.File;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ITuneController implements ItunesMusicActivity$SubActivity {

    public ImageView imageView;
    public TextView title;
    public TextView label;
    public TextView timer;
    public View mediaControllerLayout;
    public SeekBar seekBar;
    public ImageButton mediaController;
    public View buySongButton;
    public View useSongButton;

    public int position;
    MediaPlayer mediaPlayer;
    Handler handler;
    Context context;
    /**
     * Holds this so anonymous listeners and posted runnables can hand the controller itself to the
     * observer and to MediaPlayerOnPlayTask.
     */
    ITuneController controller;
    ItemITune item;
    ItunesMusicActivity$Observer observer;

    private View rootView;
    private String previewUrl;
    /**
     * Preview length in seconds: it is the seek bar's maximum and the start of the countdown.
     * 28000 ms (30 s minus 2 s) is the point past which playback counts as finished.
     */
    private final int maxPreviewSeconds = 30;
    /**
     * Last known playback position in milliseconds, written by user seeks and by the once-a-second
     * update task.
     */
    int playPosition;
    /**
     * When true, the use-song button is shown once a preview is ready, with no need for the
     * HasMediaTag marker.
     */
    boolean useAlways;

    public ITuneController(Context context, View rootView, ItemITune item, int position, Handler handler, boolean useAlways, ItunesMusicActivity$Observer observer) {
        controller = this;
        this.item = item;
        this.observer = observer;
        this.position = position;
        this.rootView = rootView;
        this.handler = handler;
        this.context = context;
        previewUrl = item.getPreviewUrl();
        playPosition = 0;
        this.useAlways = useAlways;

        // Must run before any view field is touched, since every line below depends on the fields
        // it fills.
        ButterKnife.inject(this, rootView);

        mediaControllerLayout.setVisibility(View.GONE);

        this.rootView.setClickable(true);
        // The first tap on the row reveals the controls with a one-second fade-in. It then turns
        // off row clicks so repeat taps don't notify the observer again; reset turns them back on.
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaControllerLayout.setVisibility(View.VISIBLE);
                mediaControllerLayout.setAlpha(0);
                mediaControllerLayout.animate().alpha(1.0f).setDuration(1000).start();

                v.setClickable(false);

                observer.onPreviewStarted(controller);
            }
        });


        loadArtwork();


        title.setText(item.getTrackCensoredName());
        label.setText(item.getArtistName() + " - " + item.getCollectionCensoredName());

        // Until a preview is prepared, the use-song button is hidden and the buy button is dimmed
        // to 30% and not clickable; onPrepared enables them.
        useSongButton.setVisibility(View.GONE);
        useSongButton.setClickable(false);

        buySongButton.setClickable(false);
        buySongButton.setAlpha(.3f);

        // One seek bar step is one second, so progress runs from 0 to 30.
        seekBar.setMax(maxPreviewSeconds);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Maps a button id to this row's view; any id other than the buy or use-song id gives null.
     */
    @Override
    public View findButton(int id) {
        View button = null;

        if (id == R.id.idMSIBuyButton) {
            button = buySongButton;
        } else if (id == R.id.idMSIUseSongButton) {
            button = useSongButton;
        }

        return button;
    }

    @Override
    public ItemITune getItem() {
        return item;
    }

    @Override
    public boolean isUseAlways() {
        return useAlways;
    }


    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user act here; progress set by MediaPlayerOnPlayTask arrives with
            // fromUser false and is ignored. Playback pauses, then, for example, progress 12 seeks
            // to 12000 ms and the timer shows the remaining 18 seconds.
            if (fromUser && mediaPlayer != null) {
                pausePlayback();

                playPosition = progress * 1000;
                mediaPlayer.seekTo(playPosition);

                String time = VideoUtils.formatSeconds(maxPreviewSeconds - progress);
                timer.setText(time);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Releases the player, hides the controls and makes the row tappable again. It also restores
     * both buttons to full opacity, clickable and unselected, whether or not they are shown.
     */
    @Override
    public void reset() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaControllerLayout.setVisibility(View.GONE);

        rootView.setClickable(true);

        useSongButton.setClickable(true);
        useSongButton.setAlpha(1f);
        useSongButton.setSelected(false);

        buySongButton.setClickable(true);
        buySongButton.setAlpha(1f);
        buySongButton.setSelected(false);
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Like reset, releases the player, but leaves the controls and the row's click state alone. It
     * restores only the buttons that are visible, and also switches their background back to the
     * black-to-blue selector.
     */
    @Override
    public void resetButtons() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (buySongButton.getVisibility() == View.VISIBLE) {
            buySongButton.setBackgroundResource(R.drawable.selector_box_rounded_edge_black_to_blue);
            buySongButton.setClickable(true);
            buySongButton.setAlpha(1f);
            buySongButton.setSelected(false);
        }

        if (useSongButton.getVisibility() == View.VISIBLE) {
            useSongButton.setBackgroundResource(R.drawable.selector_box_rounded_edge_black_to_blue);
            useSongButton.setClickable(true);
            useSongButton.setAlpha(1f);
            useSongButton.setSelected(false);
        }
    }

    /**
     * Single click target for the three bound buttons. Buy and use-song dim and disable both
     * buttons, highlight the pressed one and pause any playing preview. They then post the
     * observer call to the handler, so it runs after this click handler returns. The media control
     * toggles between pause and play based on its selected state.
     */
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.idMSIBuyButton) {
            useSongButton.setClickable(false);
            useSongButton.setAlpha(.3f);

            buySongButton.setClickable(false);
            buySongButton.setAlpha(.3f);
            buySongButton.setBackgroundResource(R.drawable.shape_box_rounded_edge_blue);

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pausePlayback();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onOpenInStore(controller);
                }
            });
        } else if (id == R.id.idMSIUseSongButton) {
            useSongButton.setClickable(false);
            useSongButton.setAlpha(.3f);
            useSongButton.setBackgroundResource(R.drawable.shape_box_rounded_edge_blue);

            buySongButton.setClickable(false);
            buySongButton.setAlpha(.3f);

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pausePlayback();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onUseSong(controller);
                }
            });
        } else if (id == R.id.idMSIMediaController) {
            // Selected means playing: onPrepared and play set it, and pausePlayback clears it.
            boolean selected = view.isSelected();

            if (selected) {
                pausePlayback();
            } else {
                play();
            }
        }
    }

    /**
     * Builds a fresh MediaPlayer for the preview URL on each call and prepares it asynchronously;
     * playback begins only in preparedListener. Any exception on the way is only logged.
     */
    @Override
    public void prepare() {
        try {
            if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            mediaPlayer = null;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setDataSource(context, Uri.parse(previewUrl));
            mediaPlayer.setOnPreparedListener(preparedListener);

            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Timber.e(e, "");
        }
    }

    /**
     * Runs when prepareAsync finishes, and sets the timer to the preview length. A duration of
     * 28000 ms or more shows 30 seconds, 15000 ms shows 15, and a duration of 0 or less returns
     * before anything starts.
     */
    OnPreparedListener preparedListener = new OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            try {
                int duration = player.getDuration();
                String time=null;

                if (duration >= maxPreviewSeconds * 1000 - 2000) {
                    time = VideoUtils.formatSeconds(maxPreviewSeconds);
                } else if (duration > 0) {
                    time = VideoUtils.formatSeconds(duration / 1000);
                } else {
                    return;
                }

                timer.setText(time);

                // Starting playback and enabling the buttons are posted to the handler, so these
                // view changes run on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaController.setClickable(true);
                        mediaController.setSelected(true);

                        mediaPlayer.start();

                        buySongButton.setClickable(true);
                        buySongButton.setAlpha(1f);

                        Object object = useSongButton.getTag();

                        // The use-song button appears when useAlways is set or its tag holds a
                        // HasMediaTag. The tag is then cleared, so the marker counts for one
                        // preparation only.
                        if (useAlways || object != null && object instanceof HasMediaTag) {
                            useSongButton.setVisibility(View.VISIBLE);
                            useSongButton.setClickable(true);
                            useSongButton.setTag(null);
                        }

                        observer.setProgressVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                Timber.e(e, "");
                observer.setProgressVisibility(View.GONE);
            }

            // Starts the once-a-second progress updates. Because it is posted after the start
            // runnable, on the same handler it finds the player already playing.
            handler.post(new MediaPlayerOnPlayTask(controller));

        }
    };

    /**
     * With no player, play only prepares, and playback begins from onPrepared. Otherwise it
     * resumes the existing player: at 10400 ms the timer shows 20 seconds left, and at 28000 ms or
     * beyond it rewinds to 0 and shows 30.
     */
    private void play() {
        if (mediaPlayer == null) {
            prepare();
        } else {
            int position = mediaPlayer.getCurrentPosition();

            String time;
            // near the end of the preview: start again from the beginning
            if (position >= (maxPreviewSeconds * 1000 - 2000)) {
                mediaPlayer.seekTo(0);
                seekBar.setProgress(0);

                time = VideoUtils.formatSeconds(maxPreviewSeconds);
            } else {
                time = VideoUtils.formatSeconds(maxPreviewSeconds - position / 1000);
            }

            timer.setText(time);

            mediaController.setSelected(true);

            try {
                mediaPlayer.start();
            } catch (Exception e) {
                Timber.e(e, "");
            }

            handler.post(new MediaPlayerOnPlayTask(controller));
        }
    }

    /**
     * Clears the selected state even if the player was not playing, so the next media control tap
     * calls play; errors from the player are logged.
     */
    @Override
    public void pausePlayback() {
        if (mediaPlayer != null) {
            mediaController.setSelected(false);

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                Timber.e(e, "");
            }
        }
    }

    /**
     * Packs this track into a SongInfo for the given file. Duration comes from the player in
     * milliseconds, or 0 without a player, and the names come from the item. On an exception it
     * logs and still returns the partly filled SongInfo.
     */
    @Override
    public SongInfo toSongInfo(File file) {
        SongInfo songInfo = new SongInfo();

        try {
            songInfo.setSourceType(101);

            int duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
            songInfo.setDuration(duration);

            String url = item.getArtworkUrl100();
            // A URL holding 100x100 has that part replaced by 600x600; a URL without it is kept as
            // is.
            int index = url.indexOf("100x100");

            // ask for the larger artwork image
            if (index >= 0) {
                url = url.replace("100x100", "600x600");
            }

            songInfo.setArtworkUrl(url);
            // Only the artwork URL is carried; the picker fetches the image bytes from it next.
            songInfo.setDownloadUrl(url);
            songInfo.setArtwork(null);

            songInfo.setArtist(item.getArtistName());
            songInfo.setAlbum(item.getCollectionCensoredName());
            songInfo.setTitle(item.getTrackCensoredName());

            songInfo.setUri(Uri.fromFile(file));
        } catch (Exception e) {
            Timber.e(e, "");
        }

        return songInfo;
    }

    /**
     * Posts a subscription that downloads the item's ArtworkUrl60 image on the io scheduler and
     * handles the bytes on the main thread. Success shows the image; failure logs and shows a
     * fallback icon.
     */
    @SuppressWarnings("deprecation")
    private void loadArtwork() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PicPlayPostModule.getInstance().getITunesApi().downLoadWithUserAgent(item.getArtworkUrl60())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<byte[]>() {
                            @Override
                            public void call(byte[] bytes) {
                                applyArtwork(bytes);
                            }

                            private void applyArtwork(byte[] bytes) {
                                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                // The drawable gets an animated color filter: the animator moves
                                // the filter's colorMatrix property over 900 ms using the
                                // evaluator. Each update sets the filter on the drawable again so
                                // the new matrix is drawn.
                                final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bm);
                                imageView.setImageDrawable(drawable);

                                final AlphaSatColorMatrixEvaluator evaluator = new AlphaSatColorMatrixEvaluator();
                                final AnimateColorMatrixColorFilter filter = new AnimateColorMatrixColorFilter(evaluator.getColorMatrix());
                                drawable.setColorFilter(filter.getColorFilter());

                                ObjectAnimator alphaSatAnimation = ObjectAnimator.ofObject(filter, "colorMatrix", evaluator, evaluator.getColorMatrix());
                                alphaSatAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        drawable.setColorFilter(filter.getColorFilter());
                                    }
                                });

                                alphaSatAnimation.setDuration(900);
                                alphaSatAnimation.start();
                            }

                        }, new Action1() {
                            @Override
                            public void call(Object o) {
                                Throwable throwable = (Throwable) o;
                                showArtworkError(throwable);
                            }

                            private void showArtworkError(Throwable throwable) {
                                Timber.e(throwable, "");

                                imageView.setImageResource(R.drawable.ppp_profile_icon);
                            }
                        });
            }
        });
    }

    /**
     * Marker set as tag on the use-song button.
     */
    public static class HasMediaTag {
    }

    /**
     * Updates the seek bar and timer from the player's position and reposts itself one second
     * later while the player is playing. The loop therefore ends on its own after pause, stop or
     * release; for example, 7300 ms gives progress 7 and 23 seconds left.
     */
    static class MediaPlayerOnPlayTask implements Runnable {

        final ITuneController controller;

        MediaPlayerOnPlayTask(ITuneController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            if (controller.mediaPlayer != null && controller.mediaPlayer.isPlaying()) {
                controller.playPosition = controller.mediaPlayer.getCurrentPosition();

                // A position of 0 leaves the seek bar and timer as they are.
                if (controller.playPosition > 0) {
                    int position = controller.playPosition / 1000;

                    controller.seekBar.setProgress(position);
                    String time = VideoUtils.formatSeconds(controller.maxPreviewSeconds - position);

                    controller.timer.setText(time);
                }

                controller.handler.postDelayed(new MediaPlayerOnPlayTask(controller), 1000);
            }
        }
    }


}
