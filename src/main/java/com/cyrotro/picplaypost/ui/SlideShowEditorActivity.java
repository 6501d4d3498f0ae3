/*
 * Lets the user preview up to 25 pictures shared into the activity, rebuild a slideshow from them
 * at one of two lengths, and hand a .gif back to the caller. onCreate binds views and reads the
 * intent's ClipData. loadClipItems then resolves the paths, creates the SlideShowUtil and fills
 * the grid once an initial build emits. The buttons rebuild through onClickPlayButton. The menu
 * item returns a file URI with RESULT_OK, while back returns RESULT_CANCELED. The latest Rx
 * subscription lives in one field that onDestroy cancels.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.cyrotro.picplaypost.utils.SlideShowUtil;
import com.cyrotro.picplaypost.utils.UriUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class SlideShowEditorActivity extends Activity {

    private final String TAG = SlideShowEditorActivity.class.getSimpleName();
    /**
     * Same object as this, kept so the anonymous Action1 callbacks and the adapter can reach the
     * activity.
     */
    SlideShowEditorActivity  activity;

    // Views are bound by SlideShowEditorActivity$$ViewInjector
    TextView vine;
    TextView instagram;
    ProgressBar progressBar;
    BouncyGridView bouncyGridView;
    GridPhotoAdapter photoAdapter;

    /**
     * Resolved file paths in clip order, at most 25; the same list object is handed to
     * GridPhotoAdapter.
     */
    ArrayList<String> photoPaths;
    /**
     * Stays null until loadClipItems has resolved every path, which is what onClickPlayButton
     * checks before doing anything.
     */
    private SlideShowUtil slideShowUtil;
    /**
     * Created in onCreate and reused by every Instagram-length build, while the Vine build makes a
     * new subject each time.
     */
    private PublishSubject<Integer> selectionSubject;
    /**
     * Only the most recent build's subscription is held here.
     */
    private Subscription subscription;
    private MenuItem shareMenuItem;
    private Handler handler;
    /**
     * Built in onCreate from the external storage root; onOptionsItemSelected asks it for the
     * slideshow directory.
     */
    private OnlineContentCachingUtil cachingUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_top);
        setContentView(R.layout.activity_editor_slideshow);
        // Must follow setContentView, because the injector finds the four views in the inflated
        // layout and throws if one is absent.
        ButterKnife.inject(this);
        Timber.tag(TAG);
        activity = this;
        handler = new Handler();

        cachingUtil = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(activity.getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

        // Label and length are joined with parentheses and no space, e.g. "Vine" and "6 secs" give
        // "Vine(6 secs)".
        String vineCaption=getResources().getString(R.string.button_share_vine)+"("+getResources().getString(R.string.button_6_secs)+")";
        vine.setText(vineCaption);
        String instagramCaption=getResources().getString(R.string.button_share_instagram)+"("+getResources().getString(R.string.button_15_secs)+")";
        instagram.setText(instagramCaption);

        selectionSubject = PublishSubject.create();

        Intent intent = this.getIntent();
        if(intent!=null){
            // With no ClipData, getItemCount throws a NullPointerException, and an unresolvable
            // URI throws from UriUtils. Both are only logged, leaving the grid empty and the
            // buttons inert.
            try {
                ClipData clipData = intent.getClipData();
                loadClipItems(clipData);
            }catch (Exception e){
                Timber.e(e.getMessage());
            }
        }
    }

    private void createVineSlideShow(){
        // Unlike the Instagram build, this passes 6 as the leading argument and a subject of its
        // own.
        PublishSubject<Integer> vineSelectionSubject = PublishSubject.create();
        progressBar.setVisibility(View.VISIBLE);
        // The last observeOn decides the thread, so hideProgressBar and handleError run on the
        // main thread, where views may be touched.
        subscription = AndroidObservable.bindActivity(activity,
                slideShowUtil.createSlideShow(6, photoPaths, vineSelectionSubject))
                .observeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                hideProgressBar, handleError);
    }

    private void createInstagramSlideShow(){
        progressBar.setVisibility(View.VISIBLE);
        // Uses the shared selectionSubject and the overload without a leading count.
        subscription = AndroidObservable.bindActivity(activity,
                slideShowUtil.createSlideShow(photoPaths, selectionSubject))
                .observeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                hideProgressBar, handleError);
    }

    private void loadClipItems(ClipData clipData)throws UriUtils.FailedToGetPathException{
        photoPaths = new ArrayList<String>();
        int totalItems = clipData.getItemCount();
        // With 30 shared pictures, items 0 to 24 are used and the other five are ignored.
        int maxItems = (totalItems>25)?25:totalItems;
        for(int i=0; i<maxItems; i++){
            ClipData.Item item = clipData.getItemAt(i);
            Uri uri = item.getUri();
            // A failure here aborts the loop before slideShowUtil is assigned.
            String path=UriUtils.getPath(getApplicationContext(), uri);
            photoPaths.add(path);
        }
        // This first build serves to trigger showPhotoGrid; its subject is local and not kept.
        PublishSubject<Integer> photoSelectionSubject = PublishSubject.create();
        slideShowUtil = new SlideShowUtil(activity.getApplicationContext());
        subscription = AndroidObservable.bindActivity(activity,
                slideShowUtil.createSlideShow(photoPaths, photoSelectionSubject))
                .observeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(showPhotoGrid, handleError);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The caller gets RESULT_CANCELED with an intent that carries no data.
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(subscription!=null) {
            subscription.unsubscribe();
            subscription=null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.single_item, menu);
        // The generic single-item menu is relabeled with the "use" string and forced visible.
        shareMenuItem = menu.findItem(R.id.idSingleItem);
        shareMenuItem.setTitle(R.string.action_use);
        shareMenuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.idSingleItem) {
            try {
                // The caching util searches its slideshow directory for a file matching ".gif",
                // and that file's URI goes back to the caller as RESULT_OK.
                String slideShowPath = cachingUtil.getSlideshowDir();

                File slideshow = cachingUtil.findFileContaining(new File(slideShowPath), ".gif");
                Intent intent = new Intent();
                intent.setData(Uri.fromFile(slideshow));
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e){
                // Any failure is only logged and the activity stays open; the item still counts as
                // handled.
                Timber.e(e, "");
            }
            result=true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The tapped button is highlighted and made unclickable, and the other is re-enabled. The same
     * length can't be restarted while it is selected. Without loaded pictures a tap does nothing.
     */
    public void onClickPlayButton(View view) {
        if (slideShowUtil == null) return;
        switch (view.getId()){
            case R.id.idEditorSlideShowVine:
                instagram.setBackgroundResource(R.drawable.shape_rectangle_greyborder);
                vine.setBackgroundResource(R.drawable.shape_rectangle_haloblue);
                vine.setClickable(false);
                instagram.setClickable(true);
                createVineSlideShow();
                break;
            case R.id.idEditorSlideShowInstagram:
                instagram.setBackgroundResource(R.drawable.shape_rectangle_haloblue);
                vine.setBackgroundResource(R.drawable.shape_rectangle_greyborder);
                instagram.setClickable(false);
                vine.setClickable(true);
                createInstagramSlideShow();
                break;
        }
    }

    /**
     * These Action1 fields are set when the activity object is constructed, so they exist before
     * onCreate subscribes with them. This one runs after the initial build and puts a new adapter
     * over photoPaths into the grid.
     */
    final Action1<String> showPhotoGrid = new Action1<String>(){

        @Override
        public void call(String slideShowPath) {
            progressBar.setVisibility(View.GONE);
            photoAdapter = new GridPhotoAdapter(activity, activity, 0, photoPaths);
            bouncyGridView.setAdapter(photoAdapter);
            photoAdapter.notifyDataSetChanged();
        }
    };

    final Action1<String> hideProgressBar = new Action1<String>(){

        @Override
        public void call(String slideShowPath) {
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Hides the progress bar but leaves both buttons' highlight and clickable state as
     * onClickPlayButton set them.
     */
    final Action1<Throwable> handleError = new Action1<Throwable>(){

        @Override
        public void call(Throwable throwable) {
            Timber.e(throwable.getMessage(), "");
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Static, so it holds its own activity reference, used only for the application context
     * Picasso needs.
     */
    static class GridPhotoAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;
        private final SlideShowEditorActivity activity;

        /**
         * Resource 0 is passed because getView supplies its own layout, so ArrayAdapter never
         * builds a view from it.
         */
        public GridPhotoAdapter(final SlideShowEditorActivity activity, Context context, int resource, List<String> photoPaths) {
            super(context, resource, photoPaths);
            this.activity = activity;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused when offered, and item_imageview is inflated only
            // otherwise; its root must be an ImageView for the cast below.
            View gridImageView = convertView;
            if (gridImageView == null) {
                gridImageView = inflater.inflate(R.layout.item_imageview, parent, false);
            }

            String photoPath = getItem(position);
            // fit and centerCrop scale each picture to fill the cell, cropping the overflow, and
            // noFade skips the fade-in.
            Picasso.with(activity.getApplicationContext())
                    .load(new File(photoPath))
                    .noFade()
                    .fit()
                    .centerCrop()
                    .into((ImageView) gridImageView);
            return gridImageView;
        }
    }
}
