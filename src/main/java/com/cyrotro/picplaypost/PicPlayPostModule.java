/*
 * Hands out the app's services through one shared module object. Every method builds a new object
 * on each call and caches nothing, so a caller that needs to reuse a service must keep the
 * returned object itself.
 */
package com.cyrotro.picplaypost;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.cyrotro.chinasdk.renren.RenRenSDKApi;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.manager.share.IntentSharingManager;
import com.cyrotro.picplaypost.manager.share.ShareManager;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.mixcord.itunesmusicsdk.ITunesApi;

/**
 * Creates the app's services, so screens share one way of getting them.
 */
public class PicPlayPostModule {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static PicPlayPostModule instance;

    /**
     * Synchronized so that two threads calling at the same moment cannot each create a module.
     */
    public static synchronized PicPlayPostModule getInstance() {
        if (instance == null) {
            instance = new PicPlayPostModule();
        }
        return instance;
    }

    /**
     * A new caching util is built for each call, so two callers do not share its state.
     */
    public OnlineContentCachingUtil createOnlineContentCachingUtil(Context context, String externalPath) {
        return new OnlineContentCachingUtil(context, externalPath);
    }

    /**
     * The iTunes client, at the server named by the system property "picplaypost.itunes.url"
     * (this machine by default).
     */
    public ITunesApi getITunesApi() {
        // The property is read on every call, so a changed value applies to the next client made.
        return new ITunesApi(System.getProperty("picplaypost.itunes.url", "http://127.0.0.1:8080"));
    }

    public ShareManager createShareManager(Activity activity, Bundle savedInstanceState) {
        // Each share manager gets its own new helpers, built around the given activity.
        return new ShareManager(activity, savedInstanceState, new Playground(activity), new IntentSharingManager(), new FlambeHttpClient());
    }

    public RenRenSDKApi createRenRenSDKApi(Context context) {
        return new RenRenSDKApi(context);
    }

    public BitmapManager createBitmapManager() {
        return new BitmapManager();
    }
}
