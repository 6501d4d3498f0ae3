/*
 * Builds the start screen: one button per aspect-ratio label, a grid of frames, and a list of
 * featured collages loaded in the background. Tapping a ratio button stores the matching
 * AspectRatio in the shared ApplicationState and redraws which button is selected. The feed load
 * also writes its version, item count and load time to the application cache. A push message
 * carried by the launching intent or a later one is shown in a dialog.
 */
package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.cyrotro.picplaypost.adapters.FrameAdapter;
import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.explorer.ExplorerFeed;
import com.cyrotro.picplaypost.manager.googlecloudmessaging.GcmIntentService;
import com.cyrotro.picplaypost.ui.adapters.ExplorerFeedAdapter;
import com.cyrotro.picplaypost.ui.adapters.ExplorerFeedAdapter$Holder;
import com.cyrotro.picplaypost.ui.adapters.ExplorerFeedAdapter$ItemClicked;
import com.cyrotro.picplaypost.utils.FrameUtils;

import java.util.List;

import rx.android.observables.AndroidObservable;
import rx.functions.Action1;
import timber.log.Timber;

/**
 * Start screen: the aspect ratios to choose from and the grid of frame layouts.
 */
public class MainActivity extends PPPBaseActivity implements ExplorerFeedAdapter$ItemClicked {

	/**
	 * Order matters: buttons are added in this order, and showAspectRatio selects child i when the
	 * current ratio's id equals i, so ratio ids are matched to positions here.
	 */
	private static final int[] ASPECT_RATIO_LABELS = {R.string.button_aspectratio1, R.string.button_aspectratio2,
			R.string.button_aspectratio3, R.string.button_aspectratio4, R.string.button_aspectratio5,
			R.string.button_aspectratio6};

	private ApplicationState appState;
	private ViewGroup aspectRatios;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The cast needs the application object to be an ApplicationState; it is shared with the
		// click handlers and the feed callback.
		appState = (ApplicationState) getApplicationContext();

		aspectRatios = (ViewGroup) findViewById(R.id.aspect_ratios);
		for (int label : ASPECT_RATIO_LABELS) {
			Button button = new Button(this);
			button.setText(label);
			button.setBackgroundResource(R.drawable.selector_aspect_ratio);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The ratio is looked up by the button's shown text, so the label string is
					// the key, not the array index.
					AspectRatio aspectRatio = FrameUtils.getAspectRatioByLabel(getApplicationContext(), ((Button) v).getText().toString());
					appState.setCurrentAspectRatio(aspectRatio);
					showAspectRatio();
				}
			});
			aspectRatios.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Runs once after all buttons exist, so a ratio already stored in the state shows as
		// selected on entry.
		showAspectRatio();

		List<PPPFrame> frames = appState.getFrames();
		((GridView) findViewById(R.id.frame_grid)).setAdapter(new FrameAdapter(frames, 0, frames.size(), appState));
		showNotificationMessage(getIntent());
		loadExplorerFeed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused activity gets the new intent here; getIntent would still return the old one, so
		// the new intent is passed on directly.
		showNotificationMessage(intent);
	}

	/**
	 * Shows the message of a push notification the user tapped.
	 */
	private void showNotificationMessage(Intent intent) {
		String message = intent.getStringExtra(GcmIntentService.GOOGLE_CLOUD_MESSAGING_NOTIFICATION);
		// No extra means an ordinary launch, and no dialog.
		if (message != null) {
			new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
		}
	}

	/**
	 * Lists the featured collages and records the load in the application cache.
	 */
	private void loadExplorerFeed() {
		// Bound to the activity, so the callbacks run on the main thread and only while the
		// activity is alive.
		AndroidObservable.bindActivity(this, ExplorerFeed.load(this)).subscribe(new Action1<ExplorerFeed>() {
			@Override
			public void call(ExplorerFeed feed) {
				ApplicationCache cache = appState.getApplicationCache();
				cache.setExplorerFeedVersion(feed.getVersion());
				cache.setExplorerFeedCount(feed.getItems().size());
				cache.setExplorerTimeStamp(System.currentTimeMillis());
				cache.save(MainActivity.this);
				// The cache is saved before the list is built; the screen width in pixels goes in
				// as both of the adapter's size arguments.
				int width = getResources().getDisplayMetrics().widthPixels;
				((ListView) findViewById(R.id.explorer_feed)).setAdapter(new ExplorerFeedAdapter(MainActivity.this, R.layout.item_feed, feed.getItems(),
						new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT), MainActivity.this, width, width));
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable e) {
				// On failure the error is only logged and the feed list gets no adapter.
				Timber.e(e, "Explorer feed not loaded");
			}
		});
	}

	/**
	 * Opens the tapped collage: its video, or else its picture.
	 */
	@Override
	public void onItemClicked(View view, ExplorerFeedAdapter$Holder holder) {
		// A row with a video opens that; otherwise its original url is used, and an empty url
		// opens nothing.
		String url = holder.videoUrl != null ? holder.videoUrl : holder.originalUrl;
		if (!url.isEmpty()) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * Marks the button of the current aspect ratio as selected.
	 */
	private void showAspectRatio() {
		AspectRatio current = appState.getCurrentAspectRatio();
		for (int i = 0; i < aspectRatios.getChildCount(); i++) {
			// A null current ratio leaves every button unselected.
			aspectRatios.getChildAt(i).setSelected(current != null && current.getId() == i);
		}
	}
}
