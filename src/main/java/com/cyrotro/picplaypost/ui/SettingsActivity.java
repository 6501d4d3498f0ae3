/*
 * Settings screen that shows the app version and attaches a separate click listener class, each
 * holding this activity, to each entry. Because it extends the base activity, onCreate first loads
 * the premium flag and managers there, then lays out its own views. It ends by calling updateAds
 * with reload set, which only triggers a purchase check. The progressDialog field and
 * incrementCounter are shared with the logs task, which creates and cancels the dialog and names
 * its thread from the counter.
 */
package com.cyrotro.picplaypost.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;

public class SettingsActivity extends PPPBaseActivity {

  ProgressDialog progressDialog;

  private ApplicationState appState;

  /**
   * Static, so the count runs across all instances and wraps past 127.
   */
  private static byte counter = 0;

  static byte incrementCounter() {
    return ++counter;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    // Precondition: the application object must be an ApplicationState, or this cast throws
    // ClassCastException.
    appState = (ApplicationState) getApplicationContext();

    // Version
    versionText = (TextView) findViewById(R.id.txVersion);
    try {
      PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      // label_version is a format string that takes versionName as its argument; if the package
      // lookup fails, the version line is hidden instead.
      versionText.setText(String.format(getText(R.string.label_version).toString(), pinfo.versionName));
    } catch (PackageManager.NameNotFoundException e) {
      versionText.setVisibility(View.GONE);
    }

    // Terms Of Service
    termsButton = (TextView) findViewById(R.id.txToS);
    termsButton.setOnClickListener(new SettingsActivity$TermsClickListener(this));

    // Privacy Policy
    privacyButton = (TextView) findViewById(R.id.txPP);
    privacyButton.setOnClickListener(new SettingsActivity$PrivacyClickListener(this));

    // About
    aboutButton = (TextView) findViewById(R.id.txAbout);
    aboutButton.setOnClickListener(new SettingsActivity$AboutClickListener(this));

    // RenRen
    renRenButton = (TextView) findViewById(R.id.txRenRen);
    renRenButton.setOnClickListener(new SettingsActivity$RenRenClickListener(this));

    // Weibo
    weiboButton = (TextView) findViewById(R.id.txWeibo);
    weiboButton.setOnClickListener(new SettingsActivity$WeiboClickListener(this));

    // Email
    emailButton = (TextView) findViewById(R.id.txEmail);
    emailButton.setOnClickListener(new SettingsActivity$EmailClickListener(this));

    // Help
    helpButton = (TextView) findViewById(R.id.txHelp);
    helpButton.setOnClickListener(new SettingsActivity$HelpClickListener(this));

    // Consume Watermark
    consumeWatermarkButton = (ImageView) findViewById(R.id.btConsumeWatermark);
    // findViewById returns null when the layout has no such id, so the watermark button is wired
    // only where it exists.
    if (consumeWatermarkButton != null) {
      consumeWatermarkButton.setOnClickListener(new SettingsActivity$8(this));
    }

    // Codec
    codecButton = (TextView) findViewById(R.id.txCodec);
    codecButton.setOnClickListener(new SettingsActivity$CodecClickListener(this));

    setupOptions();

    // With reload true, the base stores the banner id and checks purchases without showing ads
    // directly.
    super.updateAds(new int[] { R.id.adBanner }, true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean value;

    switch (item.getItemId()) {
      // The action bar's up arrow, enabled in onCreate, closes the screen and consumes the event.
      case android.R.id.home:
        finish();
        value = true;
        break;
      default:
        value = super.onOptionsItemSelected(item);
    }

    return value;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void setupOptions() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 100) {
      if (resultCode == RESULT_OK) {
        Bundle extras = data.getExtras();
        extras.getString("action");
      }
    }
  }

  private ImageView consumeWatermarkButton;
  private TextView codecButton;
  private TextView aboutButton;
  private TextView termsButton;
  private TextView privacyButton;
  private View renRenButton;
  private View weiboButton;
  private View emailButton;
  private View helpButton;
  private TextView versionText;

  /**
   * Created together with the activity instance; it is separate from the base class's
   * watermarkPurchasingListener field.
   */
  protected PPPBaseActivity$WatermarkPurchasingListener watermarkListener = new SettingsActivity$10(this);
}
