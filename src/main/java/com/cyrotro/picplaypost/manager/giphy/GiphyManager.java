/*
 * Fetches Giphy data over HTTP. download wraps a blocking GET in an Observable that emits the
 * whole response body, and getTrending maps that body into GiphyData items. Nothing is requested
 * until subscription. Each subscription makes its own request on the thread RxJava subscribes on.
 */
package com.cyrotro.picplaypost.manager.giphy;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.giphy.models.GiphyData;
import com.cyrotro.picplaypost.utils.StreamUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Client of the Giphy API. The base URL is the "giphy_api_url" setting, by default the
 * giphy_api_url string.
 */
public class GiphyManager {

    public static final String KEY_API_URL = "giphy_api_url";

    private final String baseUrl;

    public GiphyManager(Context context) {
        // Read once per instance, so a changed setting reaches only managers built afterwards.
        // Paths are appended directly, so the base URL needs its trailing slash.
        baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_API_URL, context.getString(R.string.giphy_api_url));
    }

    /**
     * The trending GIFs, in the API's order.
     */
    public Observable<List<GiphyData>> getTrending() {
        // Asks the API for at most 25 trending items.
        return download(baseUrl + "v1/gifs/trending?limit=25").map(new Func1<byte[], List<GiphyData>>() {
            @Override
            public List<GiphyData> call(byte[] bytes) {
                try {
                    // The body is decoded as UTF-8, and the items sit in the top-level "data"
                    // array.
                    JSONArray data = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("data");
                    List<GiphyData> items = new ArrayList<GiphyData>();
                    for (int i = 0; i < data.length(); i++) {
                        items.add(GiphyData.fromJson(data.getJSONObject(i)));
                    }
                    return items;
                } catch (Exception e) {
                    // Wrapped unchecked so that map passes a parse failure to the subscriber's
                    // onError.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The body of a GET; a status other than 200 is an error.
     */
    public Observable<byte[]> download(final String url) {
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // Any status other than 200 ends as an IOException carrying the status and
                        // URL.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The whole body is buffered in memory before the single onNext.
                        StreamUtils.copy(connection.getInputStream(), out);
                        subscriber.onNext(out.toByteArray());
                        subscriber.onCompleted();
                    } finally {
                        // Disconnects whether the read succeeded or threw, and before the error
                        // reaches onError.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
