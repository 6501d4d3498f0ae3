/*
 * Handles the no answer of the logs dialog by calling UIUtils.sendLogs with no attachment,
 * reaching the activity through the email click listener that built the dialog.
 */
package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;

import com.cyrotro.picplaypost.utils.UIUtils;

class SettingsActivity$EmailClickListener$WithoutLogsListener
  implements DialogInterface.OnClickListener
{
  final SettingsActivity$EmailClickListener listener;

  SettingsActivity$EmailClickListener$WithoutLogsListener(SettingsActivity$EmailClickListener listener)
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
