/*
 * Opens TermsOfServiceActivity with an explicit intent when its view is tapped; the held settings
 * activity serves as the starting context.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.view.View;

class SettingsActivity$TermsClickListener
  implements View.OnClickListener
{
  final SettingsActivity activity;

  SettingsActivity$TermsClickListener(SettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    activity.startActivity(new Intent(activity, TermsOfServiceActivity.class));
  }
}
