// Stand-in for the maker's Playground service (video upload and posts to social networks for a signed-in user): the service and its sign-in are not rebuilt, so every call answers that no session is open.
package com.cyrotro.flambesdk.playground;

import android.content.Context;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.social.SocialService;

import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

public class Playground {

    public Playground(Context context) {
    }

    /**
     * Uploads the video for the service; emits the uploaded video.
     */
    public Observable<FlambeVideo> upload(String path, Map<String, Object> metadata, SocialService service, PublishSubject<Integer> progress) {
        return Observable.error(FlambeSDKException.sessionException());
    }

    /**
     * Posts the text, with the picture when mediaPath is set, to the service; emits true once posted.
     */
    public Observable<Boolean> post(SocialService service, String text, String mediaPath) {
        return Observable.error(FlambeSDKException.sessionException());
    }
}
