// Stand-in for the maker's featured-collage feed: reads the feed's JSON from the address in the
// "explorer_feed_url" setting (a file or a server on this machine); with no setting there is no feed.
package com.cyrotro.picplaypost.manager.explorer;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cyrotro.picplaypost.manager.explorer.model.Featureditem;
import com.cyrotro.picplaypost.utils.StreamUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ExplorerFeed {

    public static final String KEY_FEED_URL = "explorer_feed_url";

    private final int version;
    private final List<Featureditem> items;

    private ExplorerFeed(int version, List<Featureditem> items) {
        this.version = version;
        this.items = items;
    }

    public int getVersion() {
        return version;
    }

    public List<Featureditem> getItems() {
        return items;
    }

    /**
     * The feed {"version": n, "featureditems": [...]}, read on an io thread.
     */
    public static Observable<ExplorerFeed> load(Context context) {
        final String url = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_FEED_URL, null);
        if (url == null) {
            return Observable.empty();
        }
        return Observable.create(new Observable.OnSubscribe<ExplorerFeed>() {
            @Override
            public void call(Subscriber<? super ExplorerFeed> subscriber) {
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    StreamUtils.copy(new URL(url).openStream(), body);
                    JSONObject json = new JSONObject(body.toString("UTF-8"));
                    JSONArray array = json.getJSONArray("featureditems");
                    List<Featureditem> items = new ArrayList<Featureditem>();
                    for (int i = 0; i < array.length(); i++) {
                        items.add(new Featureditem(array.getJSONObject(i)));
                    }
                    subscriber.onNext(new ExplorerFeed(json.optInt("version"), items));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
