/*
 * Links and pictures both go through the private post, which calls Playground.post for the Twitter
 * service and maps its Boolean to SHARED or CANCELED. Videos arrive at shareLink as their uploaded
 * address, through PlaygroundShare.shareVideo.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;

import rx.Observable;
import rx.functions.Func1;

/**
 * Posts to Twitter through the Playground, which holds the user's Twitter sign-in.
 */
public class TwitterShare extends PlaygroundShare {

    public TwitterShare(Activity activity, Playground playground) {
        super(activity, "Twitter", SocialService.TWITTER, playground);
    }

    @Override
    public Observable<Event> shareLink(String link, String shareText, boolean isVideo) {
        // The link becomes the post's text with no media; shareText is not used.
        return post(link, null);
    }

    @Override
    public Observable<Event> shareImage(String fileToShare) {
        // A picture goes as media with no text.
        return post(null, fileToShare);
    }

    private Observable<Event> post(String text, String mediaPath) {
        return playground.post(socialService, text, mediaPath).map(new Func1<Boolean, Event>() {
            @Override
            public Event call(Boolean posted) {
                // A false answer counts as CANCELED, not as an error.
                return posted ? Event.SHARED : Event.CANCELED;
            }
        });
    }
}
