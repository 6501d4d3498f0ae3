package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;

import com.cyrotro.picplaypost.utils.UIUtils;

class SettingsActivity$6$1
  implements DialogInterface.OnClickListener
{
  final SettingsActivity$6 listener;

  SettingsActivity$6$1(SettingsActivity$6 listener)
  {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // No logs: the email goes without an attachment.
    UIUtils.sendLogs(listener.activity, null);
  }
}
