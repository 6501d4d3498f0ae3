package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;

class SettingsActivity$6$2
  implements DialogInterface.OnClickListener
{
  final SettingsActivity$6 listener;

  SettingsActivity$6$2(SettingsActivity$6 listener)
  {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    new SettingsActivity$GetLogsAsyncTask(listener.activity, listener.activity).execute();
  }
}
