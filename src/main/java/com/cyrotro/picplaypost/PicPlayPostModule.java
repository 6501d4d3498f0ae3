package com.cyrotro.picplaypost;

import android.content.Context;

import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;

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
}
