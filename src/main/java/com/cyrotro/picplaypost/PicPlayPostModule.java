package com.cyrotro.picplaypost;

import android.content.Context;

import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.mixcord.itunesmusicsdk.ITunesApi;

/**
 * Creates the app's services, so screens share one way of getting them.
 */
public class PicPlayPostModule {

    private static PicPlayPostModule instance;

    public static synchronized PicPlayPostModule getInstance() {
        if (instance == null) {
            instance = new PicPlayPostModule();
        }
        return instance;
    }

    public OnlineContentCachingUtil createOnlineContentCachingUtil(Context context, String externalPath) {
        return new OnlineContentCachingUtil(context, externalPath);
    }

    /**
     * The iTunes client, at the server named by the system property "picplaypost.itunes.url"
     * (this machine by default).
     */
    public ITunesApi getITunesApi() {
        return new ITunesApi(System.getProperty("picplaypost.itunes.url", "http://127.0.0.1:8080"));
    }
}
