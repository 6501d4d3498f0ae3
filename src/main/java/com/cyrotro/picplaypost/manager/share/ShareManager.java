/*
 * Builds one instance of every share target for an activity and hands them out by SocialService.
 * getShare indexes the list by the enum's ordinal, so this list must keep the same order as the
 * SocialService constants; adding, removing or moving an entry on either side shifts every later
 * lookup. The lifecycle methods forward each activity callback to all targets in list order.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.flambesdk.util.FlambeHttpClient;

import java.util.Arrays;
import java.util.List;

public class ShareManager {
    private List<Share> shares;

    public ShareManager(Activity activity, Bundle bundle, Playground playground, IntentSharingManager intentSharingManager, FlambeHttpClient flambeHttpClient) {
        // Arrays.asList gives a fixed-size list: entries can be replaced, but adding or removing
        // throws.
        shares = Arrays.asList(
                new Email(activity, intentSharingManager),
                // Instagram
                new InstagramShare(activity, intentSharingManager, flambeHttpClient),
                // Gallery
                new Gallery(activity),
                // Youtube
                new YoutubeShare(activity, intentSharingManager),
                // Facebook
                new FacebookShare(activity, bundle, playground),
                // SMS
                new SMSShare(activity, playground, intentSharingManager),
                // Vine
                new Vine(activity),
                // Tumblr
                ExternalIntentShare.Tumblr(activity, intentSharingManager),
                new Other(activity),
                // Twitter
                new TwitterShare(activity, playground),
                // RenRen
                new RenRenShare(activity, intentSharingManager),
                // Weibo
                new WeiboShare(activity, intentSharingManager),
                // Vkontakte
                new VkontakteShare(activity, intentSharingManager),
                // Odnoklassniki
                new OdnoklassnikiShare(activity, intentSharingManager),
                // WeChat
                new WeChatShare(activity, intentSharingManager),
                // QQ
                new QQShare(activity, intentSharingManager),
                // Line
                new LineShare(activity, intentSharingManager),
                // Mixi
                new MixiShare(activity, intentSharingManager),
                // KakaoTalk
                new KakaoTalkShare(activity, intentSharingManager),
                // MoreShare
                new MoreShare(activity, intentSharingManager)
        );


    }

    public Share getShare(SocialService socialService) {
        // Example: ordinal 0 yields Email and ordinal 2 yields Gallery; an ordinal at or past the
        // list size throws IndexOutOfBoundsException.
        return shares.get(socialService.ordinal());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every target receives every result, whatever its requestCode.
        for (Share each : shares) {
            each.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onResume() {
        for (Share each : shares) {
            each.onResume();
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        for (Share each : shares) {
            each.onSaveInstanceState(bundle);
        }
    }

    public void onPause() {
        for (Share each : shares) {
            each.onPause();
        }
    }

    public void onDestroy() {
        for (Share each : shares) {
            each.onDestroy();
        }
    }
}
