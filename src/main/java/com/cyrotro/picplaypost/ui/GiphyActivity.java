package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.giphy.GiphyManager;
import com.cyrotro.picplaypost.manager.giphy.models.GiphyData;
import com.cyrotro.picplaypost.ui.adapters.GiphyAdapter;
import com.cyrotro.picplaypost.ui.adapters.GiphyAdapter$Holder;
import com.cyrotro.picplaypost.ui.adapters.GiphyAdapter$ItemClicked;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;

import java.io.File;
import java.util.List;

import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Lists the trending Giphy GIFs. A tap previews one; its download button saves the GIF into the
 * Giphy cache and returns it as a file Uri with RESULT_OK.
 */
public class GiphyActivity extends Activity implements GiphyAdapter$ItemClicked {

    private final String TAG = GiphyActivity.class.getSimpleName();

    ListView listView;
    View progressBar;
    private GiphyManager giphyManager;
    private OnlineContentCachingUtil cachingUtil;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy);
        Timber.tag(TAG);
        listView = (ListView) findViewById(R.id.idGiphyList);
        progressBar = findViewById(R.id.idGiphyListProgress);
        giphyManager = new GiphyManager(this);
        cachingUtil = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

        // Rows are as high as three quarters of the screen's width.
        final AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDisplayMetrics().widthPixels * 3 / 4);
        subscription = AndroidObservable.bindActivity(this, giphyManager.getTrending().subscribeOn(Schedulers.io()))
                .subscribe(new Action1<List<GiphyData>>() {
                    @Override
                    public void call(List<GiphyData> items) {
                        progressBar.setVisibility(View.GONE);
                        listView.setAdapter(new GiphyAdapter(GiphyActivity.this, 0, items, rowParams, GiphyActivity.this));
                    }
                }, handleError);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onDetailClicked(GiphyAdapter$Holder holder) {
        Toast.makeText(this, getString(R.string.giphy_detail, holder.width, holder.height, holder.size, holder.source), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadClicked(final GiphyAdapter$Holder holder) {
        holder.progressBar.setVisibility(View.VISIBLE);
        final String giphyDir = cachingUtil.getGiphyDir().get();
        subscription = AndroidObservable.bindActivity(this, giphyManager.download(holder.originalUrl)
                .map(new Func1<byte[], File>() {
                    @Override
                    public File call(byte[] bytes) {
                        File gif = cachingUtil.saveBytesToFile(bytes, holder.id + ".gif", giphyDir).get();
                        cachingUtil.trimGiphyCache();
                        return gif;
                    }
                }).subscribeOn(Schedulers.io()))
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File gif) {
                        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        holder.progressBar.setVisibility(View.GONE);
                        handleError.call(throwable);
                    }
                });
    }

    final Action1<Throwable> handleError = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            Timber.e(throwable, "Giphy request failed");
            progressBar.setVisibility(View.GONE);
            Toast.makeText(GiphyActivity.this, R.string.toast_giphy_failed, Toast.LENGTH_LONG).show();
        }
    };
}
