/*
 * Runs a music-video search on each submitted query and fills the list with the results. Picking a
 * row disables the list, shows the item in the top row, downloads its preview on an io thread,
 * saves it and opens MusicVideoPlayerActivity for a result. When that screen returns OK, the saved
 * file's uri becomes this activity's result and the activity finishes.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.adapters.MusicVideoAdapter;
import com.cyrotro.picplaypost.ui.controls.listview.MusicVideoController;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.mixcord.itunesmusicsdk.ITunesApi;
import com.mixcord.itunesmusicsdk.model.ItemVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Searches music videos and lists them. The chosen one's preview is kept as the "musicvideo" file
 * the preview screen plays; when the user uses it there, its uri goes back to the caller.
 */
public class MusicVideoSearchActivity extends PPPBaseActivity implements MusicVideoSearchActivity$Observer, SearchView.OnQueryTextListener {

	/**
	 * Request code for the preview screen, checked in onActivityResult.
	 */
	static final int REQUEST_PREVIEW = 1;

	ITunesApi iTunesApi;
	MusicVideoAdapter adapter;
	OnlineContentCachingUtil cachingUtil;
	Handler handler;
	View selectedRow;
	/**
	 * Set when a preview download is saved, and read in onActivityResult to build the uri handed
	 * back.
	 */
	File videoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_musicvideo_search);
		// Made on the main thread, so work posted to it runs there; it is passed to each
		// MusicVideoController.
		handler = new Handler();
		iTunesApi = PicPlayPostModule.getInstance().getITunesApi();
		cachingUtil = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(getApplicationContext(), Environment.getExternalStorageDirectory().getPath());
		// Starts empty, with this activity as the observer told of picks.
		adapter = new MusicVideoAdapter(this, R.layout.item_music_video, new ArrayList<ItemVideo>(), this);
		((ListView) findViewById(R.id.idMVSList)).setAdapter(adapter);
		((SearchView) findViewById(R.id.idMVSSearch)).setOnQueryTextListener(this);
		selectedRow = findViewById(R.id.idMVSSelected);
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// The query runs on an io thread and the list is updated on the main thread.
		AndroidObservable.bindActivity(this, iTunesApi.searchingMusicVideos(text))
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<List<ItemVideo>>() {
					@Override
					public void call(List<ItemVideo> videos) {
						// Clearing first makes each search replace the previous results instead of
						// adding to them; an empty result also shows a toast.
						adapter.clear();
						adapter.addAll(videos);
						if (videos.isEmpty())
							Toast.makeText(getApplicationContext(), R.string.no_result_found, Toast.LENGTH_LONG).show();
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable e) {
						Timber.e(e, "");
						Toast.makeText(getApplicationContext(), "Error Search!", Toast.LENGTH_LONG).show();
					}
				});
		// True tells the SearchView the submit is handled, so it takes no default action.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing alone starts no search; only a submit does.
		return false;
	}

	/**
	 * Shows the chosen video above the list while its preview downloads, then opens the preview.
	 */
	@Override
	public void onVideoSelected(final ItemVideo item) {
		// The list stays unclickable until the download succeeds or fails; both callbacks turn it
		// back on.
		adapter.setClickable(false);
		selectedRow.setVisibility(View.VISIBLE);
		// The controller is built over the selected row; no reference to it is kept.
		new MusicVideoController(getApplicationContext(), selectedRow, item, handler);
		AndroidObservable.bindActivity(this, iTunesApi.downLoadWithUserAgent(item.getPreviewUrl()))
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<byte[]>() {
					@Override
					public void call(byte[] bytes) {
						adapter.setClickable(true);
						// Each pick is saved under the same file name, musicvideo.mp4, in the
						// music-videos directory.
						videoFile = cachingUtil.saveBytesToFile(bytes, "musicvideo.mp4", cachingUtil.getMusicVideosDir().get()).get();
						Intent intent = new Intent(MusicVideoSearchActivity.this, MusicVideoPlayerActivity.class);
						// The extras carry the preview url, artist and title for the player
						// screen.
						intent.putExtra("url.preview", item.getPreviewUrl());
						intent.putExtra("album.artist.name", item.getArtistName());
						intent.putExtra("album.title", item.getCollectionCensoredName());
						startActivityForResult(intent, REQUEST_PREVIEW);
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable e) {
						Timber.e(e, "");
						// A failed download only logs and re-enables the list; the selected row
						// stays visible.
						adapter.setClickable(true);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other outcome, such as the user backing out, keeps the search screen open.
		if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(videoFile)));
			finish();
		}
	}
}
