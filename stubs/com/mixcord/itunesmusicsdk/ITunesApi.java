// Replacement for the iTunes music SDK's client: HTTP GET against the base URL it is given, JSON read into the models.
package com.mixcord.itunesmusicsdk;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mixcord.itunesmusicsdk.model.ItemVideo;
import com.mixcord.itunesmusicsdk.model.SearchedMusic;
import com.mixcord.itunesmusicsdk.model.TrendingMusic;
import com.mixcord.itunesmusicsdk.util.Bucket1;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * Server paths: /trending, /search?entity=song|musicVideo&term=..., /media/<file>. Every call
 * returns a cold Observable: the request runs on subscription, on the subscribing thread, and
 * emits one value or an error (a status other than 2xx is an error).
 */
public class ITunesApi {

    /**
     * Each public method wraps a Get whose call opens the URL with a fixed User-Agent, lets read
     * turn the response into the value and disconnects once opened. check, json and copy are the
     * shared steps, so every body read first fails on a status outside 2xx.
     */
    private final String baseUrl;

    public ITunesApi(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * {"featuredMusic": [item, ...], "useAllMusic": true|false}
     */
    public Observable<TrendingMusic> getTrendingMusic() {
        return Observable.create(new Get<TrendingMusic>(baseUrl + "/trending") {
            @Override
            TrendingMusic read(HttpURLConnection connection) throws Exception {
                return new TrendingMusic(json(connection));
            }
        });
    }

    /**
     * {"resultCount": n, "results": [item, ...]}
     */
    public Observable<SearchedMusic> searchingMusic(String term) {
        return Observable.create(new Get<SearchedMusic>(search("song", term)) {
            @Override
            SearchedMusic read(HttpURLConnection connection) throws Exception {
                return new SearchedMusic(json(connection));
            }
        });
    }

    public Observable<List<ItemVideo>> searchingMusicVideos(String term) {
        return Observable.create(new Get<List<ItemVideo>>(search("musicVideo", term)) {
            @Override
            List<ItemVideo> read(HttpURLConnection connection) throws Exception {
                List<ItemVideo> videos = new ArrayList<ItemVideo>();
                JSONArray results = json(connection).getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    videos.add(new ItemVideo(results.getJSONObject(i)));
                }
                return videos;
            }
        });
    }

    /**
     * Whether the server holds the whole track, as /media/<trackId>.m4a: true for 2xx, false for 404.
     */
    public Observable<Boolean> hasMedia(Context context, String trackId) {
        return Observable.create(new Get<Boolean>(baseUrl + "/media/" + trackId + ".m4a") {
            @Override
            Boolean read(HttpURLConnection connection) throws Exception {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return false;
                }
                check(connection);
                return true;
            }
        });
    }

    public Observable<byte[]> downLoadWithUserAgent(String url) {
        return Observable.create(new Get<byte[]>(url) {
            @Override
            byte[] read(HttpURLConnection connection) throws Exception {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(connection, out, null);
                return out.toByteArray();
            }
        });
    }

    /**
     * Emits the bucket with the downloaded image decoded into object2.
     */
    public Observable<Bucket1> downLoadWithUserAgentReturnWith(String url, final Bucket1 bucket) {
        return Observable.create(new Get<Bucket1>(url) {
            @Override
            Bucket1 read(HttpURLConnection connection) throws Exception {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(connection, out, null);
                bucket.object2 = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                return bucket;
            }
        });
    }

    /**
     * Writes /media/<fileName> to file, telling progress the bytes written so far; emits the file.
     */
    public Observable<File> downLoadMedia(Context context, final PublishSubject<Long> progress, String fileName, final File file) {
        return Observable.create(new Get<File>(baseUrl + "/media/" + fileName) {
            @Override
            File read(HttpURLConnection connection) throws Exception {
                file.getParentFile().mkdirs();
                copy(connection, new FileOutputStream(file), progress);
                return file;
            }
        });
    }

    private String search(String entity, String term) {
        try {
            return baseUrl + "/search?entity=" + entity + "&term=" + URLEncoder.encode(term, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void check(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            throw new IOException("HTTP " + code + " for " + connection.getURL());
        }
    }

    static JSONObject json(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(connection, out, null);
        return new JSONObject(out.toString("UTF-8"));
    }

    static void copy(HttpURLConnection connection, OutputStream out, PublishSubject<Long> progress) throws IOException {
        check(connection);
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                total += n;
                if (progress != null) {
                    progress.onNext(total);
                }
            }
        } finally {
            // out is closed here as well as in, so callers such as downLoadMedia don't close their
            // own stream.
            in.close();
            out.close();
        }
    }

    private abstract static class Get<T> implements Observable.OnSubscribe<T> {
        final String url;

        Get(String url) {
            this.url = url;
        }

        abstract T read(HttpURLConnection connection) throws Exception;

        @Override
        public void call(Subscriber<? super T> subscriber) {
            T result;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("User-Agent", "Collage");
                result = read(connection);
            } catch (Exception e) {
                subscriber.onError(e);
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The value is emitted only after the finally block has disconnected, so subscriber
            // work never runs with the connection still open.
            subscriber.onNext(result);
            subscriber.onCompleted();
        }
    }
}
