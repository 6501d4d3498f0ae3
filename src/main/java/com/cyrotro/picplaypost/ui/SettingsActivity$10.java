package com.cyrotro.picplaypost.ui;

class SettingsActivity$10
  extends PPPBaseActivity$WatermarkPurchasingListener
{
  final SettingsActivity activity;

  SettingsActivity$10(SettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onPurchaseCompleted()
  {
    // Premium is read again, so the ads go.
    activity.updateAds(activity.adIds, false);
  }
}
