/*
 * Handles the yes answer of the logs dialog by starting SettingsActivity$GetLogsAsyncTask, with
 * the settings activity passed for both of its constructor arguments.
 */
package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;

class SettingsActivity$EmailClickListener$WithLogsListener
  implements DialogInterface.OnClickListener
{
  final SettingsActivity$EmailClickListener listener;

  SettingsActivity$EmailClickListener$WithLogsListener(SettingsActivity$EmailClickListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    new SettingsActivity$GetLogsAsyncTask(listener.activity, listener.activity).execute();
  }
}
