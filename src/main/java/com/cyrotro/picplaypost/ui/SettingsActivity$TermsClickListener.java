package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.view.View;

class SettingsActivity$1
  implements View.OnClickListener
{
  final SettingsActivity activity;

  SettingsActivity$1(SettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    activity.startActivity(new Intent(activity, TermsOfServiceActivity.class));
  }
}
