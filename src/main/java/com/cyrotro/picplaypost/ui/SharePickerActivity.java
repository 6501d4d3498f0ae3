/*
 * Renders the user's media in the background, shows its status and progress, then lists the
 * installed apps that can receive it and sends the file to the one the user taps. onCreate
 * subscribes the view model's status, progress, exporting and error streams, then hands a
 * PickerShare to renderAndShare. PickerShare's shareImage or shareVideo stores the output path in
 * mediaPath. When its observable is subscribed, it calls loadShareTargets, which fills the grid.
 * An item click builds an ACTION_SEND for that file, and onDestroy drops the subscriptions and
 * cancels the render.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.share.ExternalIntentShare;
import com.cyrotro.picplaypost.manager.share.IntentSharingManager;
import com.cyrotro.picplaypost.manager.share.Share;
import com.cyrotro.picplaypost.manager.share.ShareManager;
import com.cyrotro.picplaypost.manager.share.ShareViewModel;
import com.cyrotro.picplaypost.ui.adapters.SharePickerAdapter;
import com.cyrotro.picplaypost.ui.adapters.SharePickerAdapter$OnItemClicked;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.functions.Action1;

import timber.log.Timber;

public class SharePickerActivity extends PPPBaseActivity {

    private static String logTag = "SharePickerActivity";

  /**
   * These four views are package-private because the generated injector assigns them directly from
   * layout ids.
   */
  BouncyGridView bouncyGridView;
  View container;
  ProgressBar progressBar;
  TextView textView;

  private Handler handler;
  private ShareManager shareManager;
  private Share share;
  ShareViewModel viewModel;
  private Subscription progressSubscription;
  private Subscription statusSubscription;
  private Subscription exportingSubscription;
  private Subscription errorSubscription;
  /**
   * Null until PickerShare receives the output path. The item click listener builds a File from
   * it, so a tap must come after a share method has run.
   */
  String mediaPath;
  /**
   * Same object as this, kept for the anonymous inner classes.
   */
  SharePickerActivity activity;
  private SharePickerAdapter adapter;
  private List<ResolveInfo> resolveInfos;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_right);
    setContentView(R.layout.activity_share_picker);

    activity = this;

    // Must follow setContentView, because the views are looked up in the inflated layout.
    ButterKnife.inject(this);

    mediaPath = null;

    handler = new Handler();
    // The saved state goes to the share manager. onDestroy releases the manager.
    shareManager = PicPlayPostModule.getInstance().createShareManager(this, savedInstanceState);

    viewModel = new ShareViewModel(this);

    // bindActivity delivers on the main thread, so each handler below can touch views directly.
    statusSubscription = AndroidObservable.bindActivity(this, viewModel.getStatusText())
        .subscribe(new Action1<String>() {
          @Override public void call(String string) {
            setStatusText(string);
          }

          public void setStatusText(String text) {
            textView.setText(text);
          }
        });

    progressSubscription = AndroidObservable.bindActivity(this, viewModel.getProgress())
        .subscribe(new Action1<Integer>() {
          @Override public void call(Integer progress) {
            updateProgress(progress);
          }

          public void updateProgress(Integer progress) {
            progressBar.setProgress(progress);
          }
        });

    exportingSubscription = AndroidObservable.bindActivity(this, viewModel.exporting())
        .subscribe(new Action1<Boolean>() {
          @Override public void call(final Boolean exporting) {
            onExportingChanged(exporting);
          }

          public void onExportingChanged(Boolean exporting) {
          }
        });

    errorSubscription = AndroidObservable.bindActivity(this, viewModel.error())
        .subscribe(new Action1<String>() {
          @Override public void call(String error) {
            showErrorToast(error);
          }

          public void showErrorToast(String error) {

            Toast.makeText(SharePickerActivity.this, error, Toast.LENGTH_LONG).show();
          }
        });

    // No IntentSharingManager is given. PickerShare's share methods never use one and only load
    // the picker.
    share = new PickerShare(this, null);

    // Starts the render only after all four subscriptions exist, so the views are already wired
    // when it reports.
    viewModel.renderAndShare(share);

    super.loadAds();
  }

  /**
   * Bound to the cancel button by the generated injector.
   */
  public void onCancelButtonClicked(View v) {
    // pause background render and show alert dialog
    viewModel.pause();
    // The render is paused first. Each dialog button then either cancels it or resumes it; Back
    // or a tap outside resumes it, as No does.
    int message = viewModel.isVideo() ? R.string.dialog_summary_cancel_share_video : R.string.dialog_summary_cancel_share_photo;

    new AlertDialog.Builder(SharePickerActivity.this)
        .setTitle(R.string.dialog_title_cancel_share)
        .setMessage(message)
        .setPositiveButton(R.string.dialog_delete_yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            viewModel.cancel();
          }
        })
        .setNegativeButton(R.string.dialog_delete_no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            viewModel.resume();
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            viewModel.resume();
          }
        })
        .show();
  }

  @Override protected void onResume() {
    super.onResume();

    // The adapter exists only after loadShareTargets has run. Resuming while the render is still
    // going skips the refresh.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override protected void onPause() {
    super.onPause();
  }

  /**
   * The subscriptions are dropped before the render is cancelled, so no later status, progress or
   * error reaches the views during teardown.
   */
  @Override public void onDestroy() {
    shareManager.onDestroy();
    progressSubscription.unsubscribe();
    statusSubscription.unsubscribe();
    exportingSubscription.unsubscribe();
    errorSubscription.unsubscribe();
    viewModel.cancel();
    super.onDestroy();
  }

    /**
     * Records the tapped app's package as a successful share, then sends the media straight to
     * that package. setPackage restricts the intent to it, so no chooser appears.
     */
    private SharePickerAdapter$OnItemClicked itemClickListener = new SharePickerAdapter$OnItemClicked() {

    @Override
    public void onItemClick(View v, ResolveInfo resolveInfo) {
      String pkg = resolveInfo.activityInfo.packageName;
      ((ApplicationState) activity.getApplication()).trackSuccessfulShareEvent(pkg);

      Intent intent = new Intent(Intent.ACTION_SEND);
      // Uses the same MIME type that loadShareTargets queried with, so the chosen activity is one
      // that declared it accepts this type.
      intent.setType(viewModel.isVideo() ? "video/*" : "image/*");

      intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaPath)));
      intent.setPackage(pkg);
      activity.startActivity(intent);
    }
  };

  public void loadShareTargets() {
    try {

      // The labels of the apps added so far.
      List<String> addedAppNames = new ArrayList<String>();
      // Regional allow list. A package shows in the grid only if some entry contains its name.
      String validApps[] = getResources().getStringArray(R.array.regional_sharing_buttons);

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType(viewModel.isVideo() ? "video/*" : "image/*");

      // Adds unique shareable activities to the list
      List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
      resolveInfos = new ArrayList<ResolveInfo>();
      PackageManager packageManager = getPackageManager();
      // An app is added only if it is not one of this app's packages, its label is not one already
      // added, and its package appears in the regional list.
      for (ResolveInfo resolveInfo : activities) {
        String packageName = resolveInfo.activityInfo.packageName;
        // A substring test: any package whose name contains this text is skipped, not just an
        // exact match.
        if (packageName.contains("com.cyrotro.picplaypost")){
          continue;
        }

        // Throws for an unknown package. The catch below turns that into a RuntimeException.
        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
        String appName = (String) packageManager.getApplicationLabel(appInfo);

        // Skips an app already added, such as a second share activity of the same app
        if (addedAppNames != null && !addedAppNames.contains(appName)){
          for (String validPack : validApps){
            // Also a substring test. For example, an entry "a.b.c" admits package "a.b", since
            // "a.b.c" contains "a.b".
            if (validPack.contains(packageName)){
              resolveInfos.add(resolveInfo);
              addedAppNames.add(appName);
              break;
            }
          }
        }
      }

      // Built from the filtered list. Each item click goes to itemClickListener.
      adapter  = new SharePickerAdapter(activity, 0, resolveInfos, itemClickListener);

      // Hide the progress bar and show the GridView
      this.container.setVisibility(View.GONE);
      // The grid starts fully transparent and fades to opaque over 2000 ms, replacing the hidden
      // progress container.
      this.bouncyGridView.setAlpha(0f);
      this.bouncyGridView.setVisibility(View.VISIBLE);
      this.bouncyGridView.setAdapter(adapter);
      this.bouncyGridView.animate().setDuration(2000).alpha(1f).start();

    } catch (Exception e){

      // Any failure, including an unknown package name, is logged and handed on as the share's
      // error, and the grid stays hidden.
      Timber.e(logTag, e.getMessage());
      // Rethrown wrapped. Inside PickerShare's observable, this makes the subscriber get the error
      // in place of SHARED.
      throw new RuntimeException(e);
    }
  }

  /**
   * Reports image support and loads the picker grid in place of sending the file anywhere itself.
   */
  public class PickerShare extends ExternalIntentShare {

      public PickerShare(Activity context, IntentSharingManager intentSharingManager) {
          super(context, false, false, "PickerShare", "PickerShare", intentSharingManager);
      }

      /**
       * Always true, so this share accepts any rendered image.
       */
      @Override public boolean canHandleImage() {
          return true;
      }

      /**
       * mediaPath is set when this method is called, before any subscription. The item listener
       * can therefore read it once the grid shows.
       */
      @Override public Observable<Share.Event> shareImage(String imagePath) {

          // Sets image path for later use
          SharePickerActivity.this.mediaPath = imagePath;

          // The work runs on subscribe and touches views, so it must be subscribed on the main
          // thread. When loading fails, loadShareTargets throws and the subscriber gets the error
          // in place of SHARED.
          return Observable.create(new Observable.OnSubscribe<Share.Event>() {
              @Override
              public void call(Subscriber<? super Share.Event> subscriber) {
                  loadShareTargets();
                  subscriber.onNext(Share.Event.SHARED);
                  subscriber.onCompleted();
              }
          });
      }

      /**
       * Same as shareImage, but for a rendered video. The work likewise runs on subscribe and
       * touches views.
       */
      @Override public Observable<Share.Event> shareVideo(String videoPath) {

          // Sets video path for later use
          SharePickerActivity.this.mediaPath = videoPath;

          return Observable.create(new Observable.OnSubscribe<Share.Event>() {
              @Override
              public void call(Subscriber<? super Share.Event> subscriber) {
                  loadShareTargets();
                  subscriber.onNext(Share.Event.SHARED);
                  subscriber.onCompleted();
              }
          });
      }
  }
}
