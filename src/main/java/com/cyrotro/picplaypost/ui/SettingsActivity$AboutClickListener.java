/*
 * Opens a fixed web page through an ACTION_VIEW intent when its view is tapped, letting the system
 * pick the app that shows it.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class SettingsActivity$AboutClickListener
  implements View.OnClickListener
{
  final SettingsActivity activity;

  SettingsActivity$AboutClickListener(SettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/")));
  }
}
