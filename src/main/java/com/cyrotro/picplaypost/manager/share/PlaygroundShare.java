package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.social.SocialService;

import java.util.Map;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * A target that shares videos as links: the video is uploaded to the Playground for the social
 * service, and the address it gets there is shared with shareLink.
 */
public abstract class PlaygroundShare extends Share {
    protected final SocialService socialService;
    protected final Playground playground;

    protected PlaygroundShare(Activity activity, String name, SocialService socialService, Playground playground) {
        super(activity, name, false, false);
        this.socialService = socialService;
        this.playground = playground;
    }

    @Override
    public boolean willUploadToPlayground(boolean isVideo) {
        return isVideo;
    }

    @Override
    public Observable<String> prepareVideo(String fileToShare, Map<String, Object> metadata, PublishSubject<Integer> updateProgress) {
        return getVideoUrl(playground.upload(fileToShare, metadata, socialService, updateProgress));
    }

    protected Observable<String> getVideoUrl(Observable<FlambeVideo> observable) {
        return observable.map(new Func1<FlambeVideo, String>() {
            @Override
            public String call(FlambeVideo flambeVideo) {
                return flambeVideo.getUrl();
            }
        });
    }

    /**
     * After prepareVideo the "file" is the uploaded video's address.
     */
    @Override
    public Observable<Event> shareVideo(String videoUrl) {
        return shareLink(videoUrl, name, true);
    }
}
