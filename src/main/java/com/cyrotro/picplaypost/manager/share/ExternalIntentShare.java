/*
 * Shares links, images and videos by sending ACTION_SEND intents to one named app package, or to
 * the system chooser when the package is null. shareLink builds a plain-text intent itself.
 * shareImage and shareVideo start from buildIntent and pass it to IntentSharingManager, whose
 * observables do the launch. Every result observable is wrapped by displayToastIfMissingPackage,
 * which turns a missing app into a toast and an empty stream. Subclasses and the Tumblr factory
 * choose the package, the display name and the video size and format flags.
 */
package com.cyrotro.picplaypost.manager.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.utils.StoreUtils;

import rx.Observable;
import rx.functions.Func1;

public class ExternalIntentShare extends Share {
    /**
     * Package names of the target apps. Subclasses pass one of these to the constructor, and
     * FacebookShare reuses the Facebook entry.
     */
    public static String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
    public static String PACKAGE_NAME_TUMBLR = "com.tumblr";
    public static String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    public static String PACKAGE_NAME_YOUTUBE = "com.google.android.youtube";
    public static String PACKAGE_NAME_RENREN = "com.renren.xiaonei.android";
    public static String PACKAGE_NAME_SINAWEIBO = "com.sina.weibo";
    public static String PACKAGE_NAME_VKONTAKTE = "com.vkontakte.android";
    public static String PACKAGE_NAME_ODNOKLASSNIKI  = "ru.ok.android";
    public static String PACKAGE_NAME_WECHAT = "com.tencent.mm";
    public static String PACKAGE_NAME_QQ = "com.tencent.mobileqq";
    public static String PACKAGE_NAME_LINE = "jp.naver.line.android";
    public static String PACKAGE_NAME_MIXI = "jp.mixi";
    public static String PACKAGE_NAME_KAKAOTALK = "com.kakao.talk";
    public static String PACKAGE_NAME_SNAPCHAT = "com.snapchat.android";
    public static String PACKAGE_NAME_KIK = "kik.android";
    public static String PACKAGE_NAME_MESSENGER = "com.facebook.orca";
    public static String PACKAGE_NAME_PINTEREST = "com.pinterest";
    public static String PACKAGE_NAME_GROUPME = "com.groupme.android";
    public static String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    public static String PACKAGE_NAME_VIBER = "com.viber.voip";

    /**
     * Static, so every instance shares it. Each constructor overwrites it, and log lines use the
     * tag of the most recently constructed share.
     */
    static String TAG = null;
    protected final IntentSharingManager intentSharingManager;

    /**
     * Note the argument order: Share receives the display name before the package name.
     */
    protected ExternalIntentShare(Activity activity, boolean reduceVideoSize, boolean squareFormat, String packageName, String name, IntentSharingManager intentSharingManager) {
        super(activity,name,packageName, reduceVideoSize, squareFormat);
        TAG = "ExternalShare."+ packageName;
        this.intentSharingManager = intentSharingManager;
    }

    /**
     * Leaves packageName null, which the intent OnSubscribe classes treat as a request to open the
     * system chooser.
     */
    protected ExternalIntentShare(Activity activity, boolean reduceVideoSize, boolean squareFormat, String name, IntentSharingManager intentSharingManager) {
        super(activity,name,null, reduceVideoSize, squareFormat);
        TAG = "ExternalShare.";
        this.intentSharingManager = intentSharingManager;
    }

    @Override
    public boolean isExternalShare() { return true; }

    @Override
    public Observable<Event> shareLink(String link, String shareText, boolean isVideo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // NEW_DOCUMENT opens the target app as a separate entry in recents.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        // With a null package this call leaves the intent unrestricted.
        intent.setPackage(packageName);

        return displayToastIfMissingPackage(intentSharingManager.startIntent(activity, intent, packageName));
    }

    @Override
    public Observable<Event> shareVideo(String path) {
        Intent intent = buildIntent("video/*");

        return displayToastIfMissingPackage(intentSharingManager.shareVideoFile(activity, path, intent, packageName));
    }

    @Override
    public Observable<Event> shareImage(String path) {
        Intent intent = buildIntent("image/*");

        return displayToastIfMissingPackage(intentSharingManager.shareImageFile(activity, path, intent, packageName));
    }

    /**
     * Only PackageManager.NameNotFoundException is absorbed. It is logged, a long toast names the
     * missing app and the store, and the stream completes empty, so subscribers see neither an
     * event nor an error. Every other throwable is passed on unchanged as an error.
     */
    protected Observable<Event> displayToastIfMissingPackage(Observable<Event> observable) {
        return observable.onErrorResumeNext(new Func1<Throwable, Observable<Event>>() {
            @SuppressLint("StringFormatMatches")
            @Override
            public Observable<Event> call(Throwable throwable) {
                if (throwable instanceof PackageManager.NameNotFoundException) {
                    Log.e(TAG, throwable.getMessage(), throwable);
                    // The format string takes the app's display name first and the store name
                    // second.
                    Toast.makeText(activity, String.format(activity.getString(R.string.dialog_summary_missing_app), name, StoreUtils.getStoreName(activity)), Toast.LENGTH_LONG).show();
                    return Observable.empty();
                }

                return Observable.error(throwable);
            }
        });
    }

    protected Intent buildIntent(String mimeType){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TEXT, "#picplaypost");
        intent.setType(mimeType);

        return intent;
    }


    /**
     * Tumblr takes neither a reduced video nor a square format.
     */
    public static Share Tumblr(Activity activity, IntentSharingManager intentSharingManager){
        return new ExternalIntentShare(activity, false, false, PACKAGE_NAME_TUMBLR, "Tumblr", intentSharingManager);
    }

}
