/*
 * Lets the user choose a start second and a clip length for the video held in the application
 * state, writes the trim start and end into that video's info and returns to FrameEditActivity.
 * loadCurrentVideo, run from onCreate and onNewIntent, resets the selection and builds a strip
 * with one thumbnail per whole second. Choosing a cell sets trimStartMs, while the seek bar holds
 * the length from that start, clamped by onProgressChanged. A 50 ms polling loop moves the bar
 * with playback, and taps toggle playback. finishWithResult stores a result code, opens
 * FrameEditActivity and tears the strip down a second later; the finishing flag halts polling, the
 * retriever and late thumbnail loads.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.ui.controls.listview.HorizontalListView;
import com.cyrotro.picplaypost.ui.controls.listview.IHorizontalListListener;
import com.cyrotro.picplaypost.utils.ImageAsyncLoader;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.VideoUtils;

import java.lang.ref.WeakReference;

public class VideoTrimActivity extends Activity implements View.OnTouchListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, IHorizontalListListener
{
	private static final String TAG = "PPP-VideoTrimActivity";

	/**
	 * Codes stored in the application state by finishWithResult: use comes from the menu, back
	 * from onBackPressed and home from the up button.
	 */
	public static int resultNone = 0;
	public static int resultUse = 11111;
	public static int resultBack = 22222;
	public static int resultHome = 33333;

	/**
	 * Lengths in ms offered by the two buttons; the second button offers 30 s or 1 min depending
	 * on the video path.
	 */
	static int trim15SecMs = 15000;
	static int trim30SecMs = 30000;
	static int trim1MinMs = 60000;
	/**
	 * Static, so all instances share it: loadCurrentVideo sets it to 1 min, or to 30 s for paths
	 * containing youtubevideoinfo or audios.
	 */
	private static int trimLimitMs;
	
	VideoView videoView;
	ImageView playButton;
	private TapGestureListener gestureListener;
	private GestureDetector gestureDetector;
	SeekBar seekBar;
	private ProgressRunnable progressRunnable;
	ThumbnailAdapter thumbnailAdapter;
	private TextView durationText;
	private TextView startTimeText;
	Button btn15Secs;
	Button btn1Min;
	PlayRunnable playRunnable;
	/**
	 * Set by finishWithResult and onDestroy and cleared by loadCurrentVideo; getRetriever,
	 * ProgressRunnable and the thumbnail listener stop their work while it is true.
	 */
	public	boolean finishing = false;
	LinearLayout galleryLayout;
	HorizontalListView gallery;

	protected ImportVideoInfo videoInfo;
	/**
	 * Whole length of the current video in ms, truncated to int from the long in videoInfo; every
	 * clamp of the start and the length compares against it.
	 */
	protected int videoDurationMs;
	/**
	 * Absolute start of the selection in ms; the strip callbacks only set it to whole seconds, and
	 * only when at least 2000 ms of video remain after it.
	 */
	int trimStartMs = 0;
	boolean paused;
	/**
	 * Created lazily by getRetriever for the current video's URI, and released whenever the video
	 * is reloaded or the screen finishes or is destroyed.
	 */
	private MediaMetadataRetriever retriever;

	/**
	 * Last length picked by the user on the bar; updated on user drags inside the valid range and
	 * cleared when the video or the maximum length changes.
	 */
	private int seekOffsetMs = 0;
	private ApplicationState appState;
	/**
	 * Maximum of the seek bar and ceiling of the selected length; the playback loop stops 2000 ms
	 * short of it, and youtube paths use it for the trim end.
	 */
	int maxTrimMs = trim15SecMs;

	
	/**
	 * Selects 15 s: forgets the last dragged length and sets the bar to 15000, cut down to what
	 * remains of the video after trimStartMs.
	 */
	private View.OnClickListener btn15SecsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			btn15Secs.setSelected(true);
			btn1Min.setSelected(false);
			maxTrimMs = trim15SecMs;
			seekOffsetMs = 0;
			updateSeekBar(true, trim15SecMs);
			seekBar.setSecondaryProgress(0);
		}
	};
	
	
	/**
	 * Used instead of the 1 min listener for youtubevideoinfo and audios paths; it highlights
	 * btn1Min because that same button then carries the 30 s label.
	 */
	private View.OnClickListener btn30SecsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			btn15Secs.setSelected(false);
			btn1Min.setSelected(true);
			maxTrimMs = trim30SecMs;
			seekOffsetMs = 0;
			updateSeekBar(true, trim30SecMs);
			seekBar.setSecondaryProgress(0);
		}
	};

	
	private View.OnClickListener btn1MinListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			btn15Secs.setSelected(false);
			btn1Min.setSelected(true);
			maxTrimMs = trim1MinMs;
			seekOffsetMs = 0;
			updateSeekBar(true, trim1MinMs);
			seekBar.setSecondaryProgress(0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views must be looked up and the seek bar listener set before loadCurrentVideo runs,
		// because it writes to the buttons, the texts and the seek bar.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trim_video);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		this.playRunnable = new PlayRunnable(this);
		this.progressRunnable = new ProgressRunnable(this);
		this.gestureListener = new TapGestureListener(this);
		this.appState = (ApplicationState)this.getApplicationContext();
		this.playButton = (ImageView)this.findViewById(R.id.btnPlay);
		this.galleryLayout = (LinearLayout)this.findViewById(R.id.gallery_linear_layout);
		this.videoView = (VideoView)this.findViewById(R.id.vv_trim_player); 
		this.btn15Secs = (Button)this.findViewById(R.id.btn_15_secs);
		this.btn15Secs.setOnClickListener(btn15SecsListener);
		this.btn1Min = (Button)this.findViewById(R.id.btn_1_min);
		
		this.durationText = (TextView)this.findViewById(R.id.tv_video_duration);
		this.startTimeText = (TextView)this.findViewById(R.id.tv_video_start_time);
		
		// onTouch feeds it every touch on the video, and single taps end up in TapGestureListener.
		this.gestureDetector = new GestureDetector(this.getApplicationContext(), this.gestureListener);
		this.videoView.setOnTouchListener(this);
		
		this.seekBar = (SeekBar)this.findViewById(R.id.sb_video_duration);
		this.seekBar.setOnSeekBarChangeListener(this);
		loadCurrentVideo();
	}

	
	 /**
	  * The new intent's extras are not read; the video to show always comes from the application
	  * state.
	  */
	 @Override
	 protected void onNewIntent(Intent intent) {
	     loadCurrentVideo();
	 }

	/**
	 * Brings every selection field back to its default before it reads the current video, so a
	 * reused screen starts at second 0 with 15 s chosen.
	 */
	protected void loadCurrentVideo()
	{
		UIUtils.logScreen(TAG);
		this.trimStartMs = 0;
		this.maxTrimMs = trim15SecMs;
		this.seekOffsetMs = 0;
		trimLimitMs = trim1MinMs;
		this.btn15Secs.setSelected(true);
		this.btn1Min.setSelected(false);
		this.paused = false;
		this.finishing = false;
		
		this.videoInfo = this.appState.getCurrentVideoInfo();
		// The previous retriever was bound to the old video's URI; dropping it makes getRetriever
		// open the new one.
		if (retriever != null)
		{
			VideoUtils.release(retriever);
			retriever = null;
		}
		if (videoInfo != null)
		{
			
			this.videoView.setVideoURI(videoInfo.getVideoUri());
			// Null on the first load and again after the delayed teardown in finishWithResult, so
			// the strip and the video height are rebuilt only in those cases.
			if (gallery == null)
			{
				// Posted so that the change runs after the view's first layout.
				this.videoView.post(new Runnable() 
				{				
					@Override
					public void run()
					{
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)videoView.getLayoutParams();
						layoutParams.height = Utils.ph_Full(Utils.get_px(getApplicationContext(), 9.5f));	
						layoutParams.topMargin = Utils.ph_Full(Utils.get_px(getApplicationContext(), 21));
						videoView.setLayoutParams(layoutParams);
					}
				});
				
				
				gallery = (HorizontalListView)getLayoutInflater().inflate(R.layout.gallerylist, null);
				galleryLayout.addView(gallery);
				LinearLayout mainLinearLayout = (LinearLayout)this.findViewById(R.id.main_layout);
				mainLinearLayout.requestLayout();

				gallery.setOnItemClickListener(this);
				gallery.setHorizontalListListener(this);

				// Runs after the adapter set further down in this method, replacing it with a
				// fresh adapter and scrolling to cell 6 on tablets or cell 3 on phones.
				this.videoView.post(new Runnable() { 
					@Override
					public void run()
					{
						thumbnailAdapter = new ThumbnailAdapter(VideoTrimActivity.this);
						gallery.setAdapter(thumbnailAdapter);
						if (UIUtils.isTablet())
						{
							gallery.setSelection(6);
						} else
						{
							gallery.setSelection(3);
						}
					}
				});
				
			}
			gallery.invalidate();
			
			Uri uri = videoInfo.getVideoUri();
			String path = (uri != null) ? uri.getPath() : "/";
			this.videoDurationMs = (int)videoInfo.getDurationMs();
			this.trimStartMs = 0;

			// For these paths the second button becomes a 30 s option with its own listener; all
			// other paths get 1 min.
			if (path.contains("youtubevideoinfo") || path.contains("audios"))
			{
				this.btn1Min.setText(R.string.button_30_secs);
				trimLimitMs = trim30SecMs;
				btn1Min.setOnClickListener(this.btn30SecsListener);
			}
			else
			{
				this.btn1Min.setOnClickListener(this.btn1MinListener);
				this.btn1Min.setText(R.string.button_1_min);
			}
			this.thumbnailAdapter = new ThumbnailAdapter(this);
			gallery.setAdapter(thumbnailAdapter);
			
            // Starts the bar at 15 s, clamped to the video: with a 9000 ms video the progress
            // becomes 9000, which onProgressChanged accepts without change.
            this.updateSeekBar(true, VideoTrimActivity.trim15SecMs);
            // Starts the 50 ms polling loop of ProgressRunnable.
            this.videoView.postDelayed(this.progressRunnable, 50);
		}

	}
	
	/**
	 * Returns null while finishing. If setDataSource throws, the error is only printed, and the
	 * instance, left without a source, is still kept and returned.
	 */
	public MediaMetadataRetriever getRetriever()
	{
		try
		{
			if (finishing)
				return null;
			if (retriever == null)
			{
				retriever = new MediaMetadataRetriever();
			    retriever.setDataSource(this, this.videoInfo.getVideoUri());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	    return retriever;
	}

	/**
	 * When resetProgress is true, progress is the wanted length from trimStartMs, lowered so that
	 * the selection ends no later than the video. The label always shows what the bar actually
	 * holds, which setMax may already have cut to maxTrimMs.
	 */
	final void updateSeekBar(boolean resetProgress, int progress)
	{		
		this.startTimeText.setText(UIUtils.formatTime(this.trimStartMs));
		
		this.seekBar.setMax(this.maxTrimMs);
		int currentOffsetMs = progress;
		int currentPositionMs = trimStartMs + currentOffsetMs;
		// Keep the selection inside the end of the video
		if (this.videoDurationMs < currentPositionMs)
		{
			// Example: a start of 50000, a duration of 58000 and a wanted length of 15000 give
			// 8000.
			currentOffsetMs = this.videoDurationMs - this.trimStartMs; 
		}
		if (resetProgress)
		{
			this.seekBar.setProgress(currentOffsetMs);
		}
		this.durationText.setText(UIUtils.formatTime(this.seekBar.getProgress()));
	}
	
	/**
	 * Takes an absolute player position in ms, not an offset from the start.
	 */
	private void seekVideo(int progress)
	{
		if (this.videoView != null)
		{
			this.videoView.seekTo(progress);
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trim, menu);
		return true;
	}

	/**
	 * The use item writes the trim start and end into videoInfo and finishes with resultUse; the
	 * up button finishes with resultHome.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_use)
		{
			if (this.videoInfo != null)
			{
				videoInfo.setTrimStartMs(this.trimStartMs);
				int durationMs;
				Uri uri = videoInfo.getVideoUri();
				String path = (uri != null) ? uri.getPath() : "/";
				// Paths containing youtube take the length from seekOffsetMs, the last in-range
				// drag, instead of from the bar's current progress.
				if (path.contains("youtube"))
				{
					// For 0 < seekOffsetMs < maxTrimMs the two subtractions give back seekOffsetMs
					// itself, otherwise the full maxTrimMs. With max 15000 and offset 9000, the
					// end is trimStartMs + 9000, capped at the video length.
					int offsetMs = this.seekOffsetMs;
					if (offsetMs > 0 && offsetMs < maxTrimMs)
					{					
						int left = maxTrimMs - offsetMs;
						durationMs = maxTrimMs - left;
					}
					else
					{
						durationMs = maxTrimMs;
					}
					durationMs += trimStartMs;
					videoInfo.setTrimEndMs(Math.min(durationMs, videoInfo.getDurationMs()));
				}
				else
				{
					// Example: a start of 5000, a progress of 15000 and a 12000 ms video give an
					// end of 12000; with a 30000 ms video the end is 20000.
					durationMs = this.seekBar.getProgress();
					if (this.trimStartMs + durationMs > videoInfo.getDurationMs())
					{
						videoInfo.setTrimEndMs(videoInfo.getDurationMs());
					}
					else
					{
						videoInfo.setTrimEndMs(this.trimStartMs + durationMs);
					}
				}
				finishWithResult(resultUse);
			}
		}
		if (id == android.R.id.home)
		{
			finishWithResult(resultHome);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		finishWithResult(resultBack);
	}
	
	/**
	 * finishing is set first so that the polling loop, the retriever and the thumbnail listener
	 * stop before FrameEditActivity starts; the strip is removed after 1000 ms.
	 */
	private void finishWithResult(int result)
	{		
		this.finishing = true;
		if (retriever != null)
		{
			VideoUtils.release(retriever);
			retriever = null;
		}
		this.appState.setVideoTrimResult(result);
		Bundle options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_from_right, R.anim.slide_to_left).toBundle();
		Intent intent = new Intent(this, FrameEditActivity.class);
		this.startActivity(intent, options);
		if (gallery != null)
			gallery.postDelayed(new Runnable()
			{				
				@Override
				public void run()
				{
					// finishing was set true above, so the teardown in this block runs unless
					// loadCurrentVideo has reset it within the 1000 ms delay or onDestroy has
					// already torn the gallery down.
					clearThumbnails();
					if (finishing && gallery != null)
					{
						gallery.setOnItemClickListener(null);
						gallery.setHorizontalListListener(null);
						galleryLayout.removeView(gallery);
						gallery = null;
						if (thumbnailAdapter != null && thumbnailAdapter.getClass() == ThumbnailAdapter.class)
						{
							if (thumbnailAdapter.imageLoader != null)
							{
								thumbnailAdapter.imageLoader.cancelAll();
								thumbnailAdapter.imageLoader.setListener(null);
								thumbnailAdapter.imageLoader = null;
							}
						}
						thumbnailAdapter = null;
					}
				}
			}, 1000);
	}

	/**
	 * index is the leftmost visible cell, and the start becomes the following second, so index 4
	 * gives 5000 ms. It is accepted only if at least 2000 ms of video remain after it. Playback
	 * pauses, and the bar keeps its length, re-clamped to the new start.
	 */
	@Override
	public void onLeftItemChanged(int index)
	{
		Log.d(TAG, "Left item index: "+index);
		int second = index+1;
		int last = (second * 1000) + 2000;
		if (last <= this.videoDurationMs)
		{
			this.trimStartMs = second * 1000;
			this.videoView.pause();
			this.updatePlayButton(false);

			this.seekVideo(this.trimStartMs);
			this.seekBar.setSecondaryProgress(0);
			this.updateSeekBar(true, this.seekBar.getProgress());
		}
	}


   
	/**
	 * The tag is the second of a thumbnail cell; trailing cells carry no tag and are ignored.
	 * Unlike the scroll callback, the start is the tapped second itself, and playback is not
	 * paused.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		int second;
		Integer data = (Integer)view.getTag();
		if (data != null)
		{
			second = data;
			Log.d(TAG, "Item Clicked. Second: "+second);
			if (((second * 1000) + 2000) <= this.videoDurationMs)
			{
				this.trimStartMs = second * 1000;
				this.seekVideo(this.trimStartMs);
				this.seekBar.setSecondaryProgress(0);
				this.updateSeekBar(true, this.seekBar.getProgress());
			}
		}
	}

	/**
	 * Progress is the clip length in ms measured from trimStartMs and is kept between 2000 and the
	 * end of the video; when less than 2000 ms remain after the start, the end of the video wins.
	 * The setProgress calls below re-enter this method with fromUser false. They then fall through
	 * to the last branch and do nothing, which ends the recursion.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (this.seekBar != null)
		{
			// Example: with a start of 10000 and a 30000 ms video, a drag to 800 snaps the bar to
			// 2000 and seeks the player to 12000 ms.
			if (progress < 2000 && this.trimStartMs + 2000 <= this.videoDurationMs)
			{
				seekBar.setProgress(2000);
				this.seekVideo(this.trimStartMs + 2000);
				this.seekBar.setSecondaryProgress(2000);
				this.updateSeekBar(false, progress);
			}
			else if (this.trimStartMs + progress > this.videoDurationMs)
			{
				// Example: with a start of 50000 and a 58000 ms video, a drag to 12000 snaps the
				// bar to 8000 and seeks to 58000 ms.
				seekBar.setProgress(this.videoDurationMs - this.trimStartMs);
				this.seekBar.setSecondaryProgress(this.videoDurationMs - this.trimStartMs);
				this.seekVideo(this.videoDurationMs);
				this.updateSeekBar(false, progress);
			}
			else
			{
				if (fromUser)
				{
					// Only in-range user drags record the length that is used for youtube trim
					// ends.
					this.seekOffsetMs = progress;
					this.seekVideo(this.trimStartMs + progress);
					this.seekBar.setSecondaryProgress(progress);
					this.updateSeekBar(false, progress);
				}
			}
		}

	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	/**
	 * Every touch is consumed, so the video view never handles one itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.gestureDetector.onTouchEvent(event);
		return true;
	}
	
	/**
	 * Cancels any pending blink first. With showPlay true, the play icon appears tagged false, and
	 * PlayRunnable turns it into pause after 500 ms and hides it after 1000 ms. With showPlay
	 * false, the play icon stays visible.
	 */
	public void updatePlayButton(boolean showPlay) {
		if (this.playRunnable != null)
		{
			this.playButton.removeCallbacks(this.playRunnable);
		}
		if (showPlay)
		{
			this.playButton.setImageResource(R.drawable.ic_play);
			this.playButton.setVisibility(View.VISIBLE);
			this.playButton.setTag(Boolean.valueOf(false));
			this.playButton.postDelayed(this.playRunnable, 500);
		}
		else
		{
			this.playButton.setImageResource(R.drawable.ic_play);
			this.playButton.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Leaves the player paused with the play icon shown.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (this.videoView != null)
		{
			this.updatePlayButton(false);
			this.videoView.pause();
		}
	}
	
	/**
	 * finishing is raised before listeners are detached and views nulled, so a ProgressRunnable or
	 * thumbnail callback that is still posted stops instead of touching them.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.finishing = true;
		if (retriever != null)
		{
			VideoUtils.release(retriever);
			retriever = null;
		}
		
		this.btn15Secs.setOnClickListener(null);
		this.btn1Min.setOnClickListener(null);
		this.seekBar.setOnSeekBarChangeListener(null);
		this.gallery = null;
		this.appState = null;
		if (thumbnailAdapter != null && thumbnailAdapter.getClass() == ThumbnailAdapter.class)
		{
			if (thumbnailAdapter.imageLoader != null)
			{
				thumbnailAdapter.imageLoader.cancelAll();
				thumbnailAdapter.imageLoader.setListener(null);
				thumbnailAdapter.imageLoader = null;
			}
		}
		this.thumbnailAdapter = null;
		this.videoView.stopPlayback();
		this.videoView.setOnPreparedListener(null);
		this.videoView.setOnTouchListener(null);
		this.videoView = null;
		this.seekBar = null;
		this.btn15Secs = null;
		this.btn1Min = null;
		this.durationText = null;
		this.startTimeText = null;
		this.gestureDetector = null;
		this.gestureListener = null;
	}

	/**
	 * Detaches the drawable callbacks of the strip's ImageView children before the strip is
	 * dropped; only children that are currently attached are reached.
	 */
	final void clearThumbnails()
	{
		if (this.gallery != null)
		{
			View view;
			for (int i = 0; i < this.gallery.getChildCount(); i++)
			{
				view = this.gallery.getChildAt(i);
				if (view instanceof ImageView)
				{
					Drawable drawable = ((ImageView)view).getDrawable();
					if (drawable != null)
					{
						drawable.setCallback(null);
					}
				}
			}
		}
	}
	
	/**
	 * Re-posts itself on the video view every 50 ms while the activity is alive, is not finishing
	 * and still has a seek bar. Once any of these checks fails, the loop ends until
	 * loadCurrentVideo posts it again.
	 */
	static class ProgressRunnable implements Runnable {
		private WeakReference<VideoTrimActivity> activityRef;

		public ProgressRunnable(VideoTrimActivity activity)
		{
			this.activityRef = new WeakReference<VideoTrimActivity> (activity);
		}
		
		@Override
		public void run() {
			if (this.activityRef != null && activityRef.get() != null)
			{
				if (activityRef.get().seekBar != null && activityRef.get().finishing == false)
				{
					// While the video plays, the label and the bar follow the playhead's offset from
					// the trim start (getCurrentPosition is the absolute player position); the
					// offset is compared against maxTrimMs - 2000, and on a hit playback stops and
					// rewinds to trimStartMs + 2000, the bar with it. A still video leaves the chosen
					// length alone.
					if (activityRef.get().videoView.isPlaying())
					{
						int offsetMs = activityRef.get().videoView.getCurrentPosition() - activityRef.get().trimStartMs;
						activityRef.get().startTimeText.setText(UIUtils.formatTime(activityRef.get().trimStartMs + offsetMs));
						if (offsetMs >= activityRef.get().maxTrimMs - 2000)
						{
							activityRef.get().videoView.pause();
							activityRef.get().updatePlayButton(false);
							activityRef.get().seekVideo(activityRef.get().trimStartMs + 2000);
							activityRef.get().seekBar.setSecondaryProgress(0);
							offsetMs = 2000;
						}
						activityRef.get().seekBar.setProgress(offsetMs);
					}
					activityRef.get().videoView.postDelayed(this, 50);
				}
			}
		}
	}

	/**
	 * Two-step blink started by updatePlayButton(true): a false tag shows the pause icon and
	 * re-posts after 500 ms, and the true tag then hides the button.
	 */
	public static class PlayRunnable implements Runnable {
		
		private WeakReference<VideoTrimActivity> activityRef;

		public PlayRunnable(VideoTrimActivity activity)
		{
			this.activityRef = new WeakReference<VideoTrimActivity> (activity);
		}
		
		@Override
		public void run() {
			if (this.activityRef != null && activityRef.get() != null && activityRef.get().videoView != null)
			{
				boolean tag = (Boolean)activityRef.get().playButton.getTag();
				
				if (!tag)
				{
					activityRef.get().playButton.setImageResource(R.drawable.ic_pause);
					activityRef.get().playButton.setTag(Boolean.valueOf(true));
					activityRef.get().playButton.postDelayed(activityRef.get().playRunnable, 500);
				}
				else
				{
					activityRef.get().playButton.setImageResource(R.drawable.ic_play);
					activityRef.get().playButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
	
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private WeakReference<VideoTrimActivity> activityRef;
		
		public TapGestureListener(VideoTrimActivity activity)
		{
			this.activityRef = new WeakReference<VideoTrimActivity> (activity);
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * A tap while playing pauses the video. Otherwise playback starts at trimStartMs plus the
		 * bar's progress, the far end of the selection, and the 50 ms loop tracks it from there.
		 * Double taps are swallowed.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (this.activityRef != null && this.activityRef.get() != null && this.activityRef.get().videoView != null)
			{
				if (this.activityRef.get().videoView.isPlaying())
				{
					this.activityRef.get().videoView.pause();
					this.activityRef.get().updatePlayButton(false);
				}
				else
				{
					this.activityRef.get().updatePlayButton(true);
					this.activityRef.get().videoView.seekTo(this.activityRef.get().trimStartMs + this.activityRef.get().seekBar.getProgress());
					this.activityRef.get().videoView.start();
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) 
		{
			return true;
		}


			
	}

	/**
	 * Serves one cell per whole second of video, from the floored length, followed by empty cells;
	 * a 12500 ms video gives 12 thumbnail cells.
	 */
	static class ThumbnailAdapter extends BaseAdapter
	{
		WeakReference<VideoTrimActivity> activityRef;
		public ImageAsyncLoader<Integer> imageLoader;
		private int thumbWidth;
		private int thumbHeight;
		private int markerWidth;
		private int thumbPadding;
		private int secondCount;
		private int trailingCount;

		public ThumbnailAdapter(VideoTrimActivity activity)
		{
			this.activityRef = new WeakReference<VideoTrimActivity> (activity);
			this.secondCount = (int) Math.floor((activity.videoDurationMs / 1000.0));
			this.markerWidth =  activity.getResources().getDimensionPixelSize(R.dimen.trim_thumb_marker_width);
			this.thumbWidth = activity.getResources().getDimensionPixelSize(R.dimen.trim_thumb_width);
			this.thumbHeight = activity.getResources().getDimensionPixelSize(R.dimen.trim_thumb_height);
			this.thumbPadding = activity.getResources().getDimensionPixelSize(R.dimen.trim_thumb_padding);
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int deviceWidth = size.x;
			// Empty cells that fill the screen after the last thumbnail
			int trailingWidth = (deviceWidth - this.markerWidth - (this.thumbWidth*2) - (this.thumbPadding * 2));
			// Example: a 1080 px display with a 20 px marker, 100 px thumbnails and 10 px padding
			// leaves 840 px, which gives 8 empty cells.
			this.trailingCount = trailingWidth / thumbWidth;
			
			// Loads frames at thumbnail size, keyed by the second index; the listener drops
			// bitmaps that arrive after finishing.
			this.imageLoader = new ImageAsyncLoader<Integer>(this.thumbWidth, this.thumbHeight);
			this.imageLoader.setListener(new ImageAsyncLoader.ImageAsyncLoaderListener() {

				@Override
				public void onImageLoaded(Object key, Bitmap bitmap, View view)
				{
					if(activityRef.get()!=null &&!activityRef.get().finishing)
					{
						if (view instanceof ImageView)
						{
							ImageView iv = (ImageView)view;
							iv.setImageBitmap(bitmap);
						}
					}
				}
			});
		}

		@Override
		public int getCount()
		{
			return this.secondCount + this.trailingCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ImageView imageView;
			if (convertView == null)
			{
				imageView = new ImageView(parent.getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(0, 0, this.thumbPadding, 0);
				imageView.setMinimumWidth(this.thumbWidth);
				imageView.setMaxWidth(this.thumbWidth);
				imageView.setMinimumHeight(this.thumbHeight);
				imageView.setMaxHeight(this.thumbHeight);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(this.thumbWidth, this.thumbHeight));
			}
			else
			{
				imageView = (ImageView)convertView;
			}
			// Recycled views get their tag and image reset in both branches, so a view that
			// becomes a trailing cell loses its old second tag and shows transparent.
			if (position < this.secondCount)
			{
				imageView.setTag(Integer.valueOf(position));
				this.imageLoader.load(Integer.valueOf(position), imageView);
			}	
			else
			{
				imageView.setTag(null);
				imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			return imageView;
		}
	}
	

}
