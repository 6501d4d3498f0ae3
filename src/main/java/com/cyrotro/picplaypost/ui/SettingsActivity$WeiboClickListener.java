package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class SettingsActivity$5
  implements View.OnClickListener
{
  final SettingsActivity activity;

  SettingsActivity$5(SettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://weibo.com/")));
  }
}
