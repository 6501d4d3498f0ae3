/*
 * Lets the user pick a song from iTunes music. Trending music loads at start, submitted queries
 * run searches, and each row can preview a track, open it in the store or use it. Network calls
 * run through RxJava on the io scheduler, and separate action classes handle their results on the
 * main thread. Rows report to the shared RowObserver, which calls downloadPreview or downloadSong.
 * Each Subscription field holds the latest stream of its kind, and onDestroy releases them all.
 */
package com.cyrotro.picplaypost.ui;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.mixcord.itunesmusicsdk.ITunesApi;
import com.mixcord.itunesmusicsdk.model.ItemSearch;
import com.mixcord.itunesmusicsdk.model.ItemTrending;

import java.io.File;
import java.util.List;

import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class ItunesMusicActivity extends PPPBaseActivity {
	final String logTag = ItunesMusicActivity.class.getSimpleName();
    /**
     * Created in onCreate on the main thread. trackEvent posts to it, and every row controller
     * receives it.
     */
    Handler handler;
	// Bound by ButterKnife through ItunesMusicActivity$$ViewInjector
	ScrollView searchBouncyList;
	ScrollView trendBouncyList;
	ViewGroup  trendingItemContainer;
	View       progressBar;
	ViewGroup  searchItemContainer;
	View       trendingBanner;
    
	/**
	 * The application object, cast in onCreate. The chosen SongInfo is stored here.
	 */
	public ApplicationState 		appState;
    ITunesApi                       iTunesApi;

	/**
	 * onCreate sets trendingSubscription once. The search, hasMedia and download slots are
	 * unsubscribed before each replacement.
	 */
	private Subscription trendingSubscription;
	Subscription searchSubscription;
	Subscription hasMediaSubscription;
    /**
     * Each downloadSong call completes this subject and creates a new one, which carries progress
     * values into DownloadProgressAction.
     */
    private PublishSubject<Long> downloadProgressSubject;
    private Subscription downloadSubscription;

	TextView 						searchTextView;
	/**
	 * Starts true. A submitted query clears it, and pressing back while the banner is gone sets it
	 * again. SearchCloseListener fades the banner in only while it is true.
	 */
	boolean 						trendingBannerVisible;
	SearchView 						searchView;
	/**
	 * The row whose preview started last. onPause pauses it and onResume resets its buttons. Back
	 * and destroy reset it and drop it.
	 */
	ItunesMusicActivity$SubActivity currentSubActivity;
    /**
     * Created during construction, before any view is bound. Its constructor only stores this
     * activity.
     */
    ItunesMusicActivity$Observer observer = new ItunesMusicActivity$RowObserver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_top);

		setContentView(R.layout.activity_itunes_music);
        Timber.tag(logTag);
        // Must follow setContentView, because the bound views are looked up in that layout.
        ButterKnife.inject(this);
        handler = new Handler();
		trendingSubscription = null;
		searchSubscription = null;
        downloadSubscription = null;
		hasMediaSubscription = null;
		currentSubActivity = null;
        downloadProgressSubject = null;

        trendingBannerVisible = true;
		// Both lists stay hidden until results arrive. TrendingMusicAction shows the trending
		// list.
		searchBouncyList.setVisibility(View.GONE);
        trendBouncyList.setVisibility(View.GONE);

		appState = (ApplicationState) getApplicationContext();

        progressBar.setVisibility(View.VISIBLE);
		trendingBanner.setVisibility(View.VISIBLE);

        // iTunesApi has to be set before loadTrendingMusic, which uses it at once.
        iTunesApi = PicPlayPostModule.getInstance().getITunesApi();
		trendingSubscription = loadTrendingMusic();
	}

	/**
	 * Fetches the row's preview URL. PreviewDownloadedAction saves the bytes, and
	 * PreviewErrorAction hides the progress bar on failure.
	 */
	void downloadPreview(ItunesMusicActivity$SubActivity subActivity) {
        String url = subActivity.getItem().getPreviewUrl();
        progressBar.setVisibility(View.VISIBLE);
        // An earlier download still running is unsubscribed, so only this one saves the song.
        if (downloadSubscription != null) downloadSubscription.unsubscribe();
        downloadSubscription = AndroidObservable.bindActivity(this, iTunesApi.downLoadWithUserAgent(url))
		        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
		        .subscribe(new ItunesMusicActivity$PreviewDownloadedAction(this, subActivity), new ItunesMusicActivity$PreviewErrorAction(this));
    }

	void downloadSong(ItunesMusicActivity$SubActivity subActivity) {
		// Completing the previous subject ends its DownloadProgressAction subscription before a
		// fresh subject takes over progress.
		if(downloadProgressSubject !=null)
			downloadProgressSubject.onCompleted();
		downloadProgressSubject = PublishSubject.create();
		downloadProgressSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new ItunesMusicActivity$DownloadProgressAction(this));
	
		
		// The decimal track id names the media, so id 42 gives songFile "42.m4a". The bytes are
		// written to CurrentProject_Music.m4a, the same file the preview path writes.
		final String trackId = String.valueOf(subActivity.getItem().getTrackId().intValue());
		String songFile = trackId + ".m4a";
		OnlineContentCachingUtil cachingUtil = PicPlayPostModule.getInstance()
                .createOnlineContentCachingUtil(getApplicationContext(),
                                                Environment.getExternalStorageDirectory().getPath());
		File file = new File(cachingUtil.getAudiosDir().get(), "CurrentProject_Music.m4a");

        if (downloadSubscription != null) downloadSubscription.unsubscribe();
        downloadSubscription = AndroidObservable.bindActivity(this, iTunesApi.downLoadMedia(getApplicationContext(), downloadProgressSubject, songFile, file))
				.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
				.subscribe(new ItunesMusicActivity$SongDownloadedAction(this, subActivity), new ItunesMusicActivity$SongDownloadErrorAction(this));
	}

	/**
	 * Downloads the song's download URL and hands the result to ArtworkDownloadedAction, or the
	 * error to ArtworkErrorAction. The caller gets the returned subscription, and no field keeps
	 * it.
	 */
	Subscription startSongDownload(final SongInfo currentSongInfo) {
		String downloadUrl = currentSongInfo.getDownloadUrl();
		return AndroidObservable.bindActivity(this, iTunesApi.downLoadWithUserAgent(downloadUrl))
				.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
				.subscribe(new ItunesMusicActivity$ArtworkDownloadedAction(this, currentSongInfo), new ItunesMusicActivity$ArtworkErrorAction(this));

	}

	/**
	 * The chosen song is in appState; the caller brings it in.
	 */
	void finishWithSong() {
		progressBar.setVisibility(View.GONE);
		setResult(RESULT_OK);
		overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_top);
		finish();
	}

	void openTrackUrl(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
    }

	/**
	 * Does nothing until onCreateOptionsMenu has set searchView. It wires the query, click and
	 * close listeners, then recolors two internal views that it finds by their platform id names.
	 */
	private void setupSearchView() {
		if (searchView != null) {
			final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			final ComponentName name = getComponentName();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(name));
			searchView.setOnQueryTextListener(queryListener);
			searchView.setOnSearchClickListener(new ItunesMusicActivity$SearchClickListener(this));
			searchView.setOnCloseListener(new ItunesMusicActivity$SearchCloseListener(this));
			int id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
			View searchPlate = searchView.findViewById(id);
			searchPlate.setBackgroundResource(R.color.light_grey);

			id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			searchTextView = (TextView) searchView.findViewById(id);
			searchTextView.setTextColor(Color.BLACK);
			searchTextView.setHintTextColor(Color.LTGRAY);
		}
	}

	private SearchView.OnQueryTextListener queryListener = new ItunesMusicActivity$QueryTextListener(this);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.itunes, menu);
		final MenuItem searchItem = menu.findItem(R.id.idItuneSearch);
		searchView = (SearchView) searchItem.getActionView();
		setupSearchView();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onResume() {
        super.onResume();
		// currentSubActivity survives pause, so its buttons are reset on return.
		if(currentSubActivity != null)
			currentSubActivity.resetButtons();
    }

    @Override
	protected void onPause() {
		super.onPause();
		if(currentSubActivity != null)
			currentSubActivity.pause();
	}

	@Override
	public void onDestroy() {
		// Releases every stream and the active row before super.onDestroy. Completing the progress
		// subject also ends its subscriber.
		if(trendingSubscription != null) {
			trendingSubscription.unsubscribe();
			trendingSubscription = null;
		}
		if(searchSubscription != null) {
			searchSubscription.unsubscribe();
			searchSubscription = null;
		}
		if(hasMediaSubscription != null) {
			hasMediaSubscription.unsubscribe();
			hasMediaSubscription = null;
		}
		if(currentSubActivity != null) {
			currentSubActivity.reset();
			currentSubActivity = null;
		}
        if(downloadSubscription !=null) {
            downloadSubscription.unsubscribe();
            downloadSubscription = null;
        }
        if(downloadProgressSubject != null){
            downloadProgressSubject.onCompleted();
        }
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back clears the query and then steps out one level. It goes from search results to
		// trending, or from a hidden banner to the collapsed search icon, or otherwise out of the
		// activity.
		if(searchView != null)
			searchView.setQuery("", false);
		int searchWidgets = searchItemContainer.getChildCount();
		// While search rows are on screen, the trending list fades in over 1000 ms and the banner
		// over 800 ms, and the rows and the current row are dropped.
		if (searchWidgets > 0) {
			searchBouncyList.setVisibility(View.GONE);

			trendBouncyList.setAlpha(0f);
			trendBouncyList.setVisibility(View.VISIBLE);
			trendBouncyList.animate().setDuration(1000).alpha(1f).start();

			trendingBanner.setVisibility(View.VISIBLE);
			trendingBanner.setAlpha(0f);
			trendingBanner.animate().setDuration(800).alpha(1f).start();

			searchItemContainer.removeAllViews();
			if(currentSubActivity != null) {
                currentSubActivity.reset();
				currentSubActivity = null;
			}
		}
		else if(searchWidgets < 1){
			// With the banner gone, back only sets trendingBannerVisible again and iconifies the
			// search view, and the activity stays open.
			if(trendingBanner.getVisibility() == View.GONE){
				trendingBannerVisible = true;
				if(searchView != null)
					searchView.setIconified(true);
			}
			else {
				// Otherwise the trending rows are cleared, and the activity finishes with
				// RESULT_CANCELED and the slide animation.
				trendBouncyList.setVisibility(View.GONE);
				trendingItemContainer.removeAllViews();
				if(currentSubActivity != null) {
                    currentSubActivity.reset();
					currentSubActivity = null;
				}
				setResult(RESULT_CANCELED);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_top);
				finish();
			}
		}
	}

	private Subscription loadTrendingMusic() {
		return AndroidObservable.bindActivity(this, iTunesApi.getTrendingMusic())
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ItunesMusicActivity$TrendingMusicAction(this), new ItunesMusicActivity$TrendingErrorAction(this));

    }

    /**
     * Hold the latest trending and search item lists written by the result actions.
     */
    List<ItemTrending> featuredMusic;
	List<ItemSearch>	searchResults;

    /**
     * subscribeOn applies to the source wherever it sits in the chain. The query therefore runs on
     * the io scheduler, and SearchResultsAction or SearchErrorAction runs on the main thread.
     */
    Subscription searchMusic(String text) {
		return AndroidObservable.bindActivity(this, iTunesApi.searchingMusic(text))
				.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
				.subscribe(new ItunesMusicActivity$SearchResultsAction(this), new ItunesMusicActivity$SearchErrorAction(this));
	}

	/**
	 * Shows the message centered, for the long duration, in the toast_layout view. Any exception
	 * while building it is logged at info level and swallowed, so callers never see a failure.
	 */
	final void showToast(String message){
		try{
			View toastView = View.inflate(getApplicationContext(), R.layout.toast_layout, null);
			toastView.setBackgroundResource(R.color.grey);
            TextView toastText = (TextView)toastView.findViewById(R.id.text);
			toastText.setText(message);
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(toastView);
			toast.show();
		}
		catch (Exception e) {
			Timber.i(e, "");
		}
	}

	/**
	 * This method takes the label before the action, but the task takes the action before the
	 * label. A "Search Song" event passes the query as both, so its order does not matter.
	 */
	void trackEvent(final String category, final String label, final String action) {
		handler.post(new ItunesMusicActivity$TrackEventTask(this, category, action, label));
	}
}
