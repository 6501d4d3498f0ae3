package com.cyrotro.picplaypost.ui;

import android.view.View;

class SettingsActivity$8
  implements View.OnClickListener
{
  final SettingsActivity activity;

  SettingsActivity$8(SettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    // Hands the watermark purchase back to the store, so it can be bought again.
    if (activity.inAppProductsManager != null)
      activity.inAppProductsManager.consumeWatermark();
  }
}
