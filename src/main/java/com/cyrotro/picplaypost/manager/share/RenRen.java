/*
 * Shares pictures and videos through a RenRenSDKApi object, which presents its share screen
 * together with a caption dialog. shareImage and shareLink first create the SDK object if it is
 * missing, then push the file path into a PublishSubject. The subscriptions made in the
 * constructor receive that path on the main thread and call the SDK with a dialog from
 * imageDialogBuilder or videoDialogBuilder. Pressing OK in the dialog hands the caption and the
 * file to the SDK, and the outcome appears only as custom toasts from showToastMessage.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotro.chinasdk.renren.RenRenSDKApi;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.china.R;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class RenRen extends PlaygroundShare {
    public static final String NAME = "RenRen";
    private final String tag = RenRen.class.getSimpleName();
    /**
     * Created lazily by shareImage and shareLink from the application context; it stays null until
     * one of them runs, and the subject subscribers call methods on it.
     */
    RenRenSDKApi renRenSDKApi = null;
    /**
     * Alias for this, used inside the anonymous listeners, where this would mean the listener.
     */
    RenRen self = this;
    /**
     * Holds the most recent FlambeVideo seen by getVideoUrl.
     */
    FlambeVideo flambeVideo;

    PublishSubject<String> videoPublishSubject;
    PublishSubject<String> imagePublishSubject;
    private PublishSubject<Intent> shareLinkPublishSubject;

    public RenRen(Activity activity, Playground playground) {
        super(activity, NAME, SocialService.RENREN, playground);
        // Set after the super call, so the RenRen package from ExternalIntentShare replaces
        // whatever the superclass constructor stored.
        this.packageName = ExternalIntentShare.PACKAGE_NAME_RENREN;

        // Each subject is created and subscribed once, here, and stays open, so every later share
        // on this instance is presented too.
        videoPublishSubject = PublishSubject.create();
        // subscribeOn and observeOn both use the main thread, so the SDK call and the dialog it
        // gets run on the UI thread even when onNext comes from another thread.
        videoPublishSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String path) {
                        // A new dialog is built for each path, so its caption field always starts
                        // empty.
                        renRenSDKApi.presentShareVideoUI(self.activity, path, path, videoDialogBuilder(path).create());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToastMessage("Video path s.");
                    }
                });

        imagePublishSubject = PublishSubject.create();
        imagePublishSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String path) {
                        // The dialog gets the path wrapped in a File, while the SDK presentation
                        // call takes the raw string.
                        renRenSDKApi.presentShareImageUI(self.activity, path, path, imageDialogBuilder(new File(path)).create());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToastMessage("Image path s.");
                    }
                });

        shareLinkPublishSubject = PublishSubject.create();
        shareLinkPublishSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Intent>() {
                    @Override
                    public void call(Intent shareIntent) {
                        // The chooser title comes from the button_tumblr_type string resource.
                        self.activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.button_tumblr_type)));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToastMessage(throwable.getMessage());
                    }
                });
    }

    @Override
    public Observable<Event> shareLink(String filePath, String shareText, boolean isVideo) {
        // Must happen before onNext, because the subject's subscriber dereferences renRenSDKApi.
        if (renRenSDKApi == null) {
            renRenSDKApi = PicPlayPostModule.getInstance().createRenRenSDKApi(activity.getApplicationContext());
        }

        videoPublishSubject.onNext(filePath);
        return null;
    }

    @Override
    protected Observable<String> getVideoUrl(Observable<FlambeVideo> observable) {
        // doOnNext stores each emitted video in flambeVideo before the base class turns it into a
        // URL, so the field holds the latest one.
        return super.getVideoUrl(observable.doOnNext(new Action1<FlambeVideo>() {
            @Override
            public void call(FlambeVideo newFlambeVideo) {
                flambeVideo = newFlambeVideo;
            }
        }));
    }

    @Override
    public Observable<Event> shareImage(final String filePath) {
        if (renRenSDKApi == null) {
            renRenSDKApi = PicPlayPostModule.getInstance().createRenRenSDKApi(activity.getApplicationContext());
        }

        // Only queues the path; the image subject's subscriber presents the SDK share screen, and
        // any result reaches the user through toasts.
        imagePublishSubject.onNext(filePath);
        return null;
    }

    /**
     * On OK, sends the typed caption and the file to the SDK. Success shows a toast; an error shows
     * its message. The cancel button does nothing beyond closing the dialog.
     */
    final AlertDialog.Builder imageDialogBuilder(final File fileToShare) {
        // This EditText is both the dialog's content view and the source of the caption read when
        // OK is pressed.
        final EditText text = new EditText(activity);

        return new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The caption is read at click time, so an empty field sends an empty
                        // string to the SDK.
                        renRenSDKApi.onPresentShareImageUICompleted(text.getText().toString(), fileToShare, new Action1<String>() {
                            @Override
                            public void call(String s) {
                                showToastMessage(activity.getResources().getString(R.string.button_share));
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                showToastMessage(throwable.getMessage());
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                    }
                })
                .setIcon(R.drawable.ic_renren_medium)
                .setTitle(R.string.button_ren_ren)
                .setMessage(activity.getResources().getString(R.string.label_enter_caption))
                .setView(text);
    }

    /**
     * Same flow as imageDialogBuilder for a video path.
     */
    final AlertDialog.Builder videoDialogBuilder(final String fileToShare) {
        final EditText text = new EditText(activity);

        return new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the image variant, the video is handed over as its path string
                        // rather than a File.
                        renRenSDKApi.onPresentShareVideoUICompleted(text.getText().toString(), fileToShare, new Action1<String>() {
                            @Override
                            public void call(String s) {
                                // The video success toast uses label_shared, whereas the image
                                // dialog uses button_share.
                                showToastMessage(activity.getResources().getString(R.string.label_shared));
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                showToastMessage(throwable.getMessage());
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                    }
                })
                .setIcon(R.drawable.ic_renren_medium)
                .setTitle(R.string.button_ren_ren)
                .setMessage(activity.getResources().getString(R.string.label_enter_caption))
                .setView(text);
    }

    /**
     * Puts the message into toast_share_layout on a black background and shows it centered for the
     * long duration; that layout must contain a TextView with id text, or findViewById returns
     * null and setText throws.
     */
    final void showToastMessage(String message) {
        Context context = activity.getApplicationContext();

        View layout = View.inflate(context, R.layout.toast_share_layout,
                null);

        layout.setBackgroundResource(android.R.color.black);

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
