package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.view.View;

import com.cyrotro.picplaypost.china.R;

class SettingsActivity$6
  implements View.OnClickListener
{
  final SettingsActivity activity;

  SettingsActivity$6(SettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    // Asks a yes/no question about logs. Each answer is handled by its own listener object holding
    // this click listener.
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setTitle(R.string.dialog_title_logs).setMessage(R.string.dialog_summary_logs).setPositiveButton(R.string.yes, new SettingsActivity$6$2(this));
    AlertDialog.Builder builderWithNegative = builder.setNegativeButton(R.string.no, new SettingsActivity$6$1(this));
    AlertDialog dialog = builderWithNegative.create();
    dialog.show();
  }
}
