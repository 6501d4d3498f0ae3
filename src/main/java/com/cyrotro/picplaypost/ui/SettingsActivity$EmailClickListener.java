/*
 * Click handler for the settings screen's email entry. It opens a yes/no dialog about logs, with
 * the buttons wired to WithLogsListener and WithoutLogsListener, and both are given this handler
 * so they can reach the activity.
 */
package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.view.View;

import com.cyrotro.picplaypost.china.R;

class SettingsActivity$EmailClickListener
  implements View.OnClickListener
{
  final SettingsActivity activity;

  SettingsActivity$EmailClickListener(SettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setTitle(R.string.dialog_title_logs).setMessage(R.string.dialog_summary_logs).setPositiveButton(R.string.yes, new SettingsActivity$EmailClickListener$WithLogsListener(this));
    AlertDialog.Builder builderWithNegative = builder.setNegativeButton(R.string.no, new SettingsActivity$EmailClickListener$WithoutLogsListener(this));
    AlertDialog dialog = builderWithNegative.create();
    dialog.show();
  }
}
