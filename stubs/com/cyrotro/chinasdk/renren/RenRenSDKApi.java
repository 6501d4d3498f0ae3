// Stand-in for the maker's RenRen SDK: it shows the caption dialog it is given; posting needs a RenRen sign-in, which is not rebuilt, so each post reports that error.
package com.cyrotro.chinasdk.renren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.cyrotro.flambesdk.FlambeSDKException;

import java.io.File;

import rx.functions.Action1;

public class RenRenSDKApi {

    public RenRenSDKApi(Context context) {
    }

    public void presentShareImageUI(Activity activity, String path, String thumbnailPath, AlertDialog captionDialog) {
        captionDialog.show();
    }

    public void presentShareVideoUI(Activity activity, String path, String thumbnailPath, AlertDialog captionDialog) {
        captionDialog.show();
    }

    public void onPresentShareImageUICompleted(String caption, File file, Action1<String> onShared, Action1<Throwable> onError) {
        onError.call(FlambeSDKException.sessionException());
    }

    public void onPresentShareVideoUICompleted(String caption, String path, Action1<String> onShared, Action1<Throwable> onError) {
        onError.call(FlambeSDKException.sessionException());
    }
}
