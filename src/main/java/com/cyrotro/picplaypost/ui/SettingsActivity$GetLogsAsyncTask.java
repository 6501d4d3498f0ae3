/*
 * Finds the logs file off the main thread and hands its path to UIUtils.sendLogs. onPreExecute
 * puts a progress dialog that cannot be cancelled into the activity's progressDialog field.
 * doInBackground returns the file's absolute path, or null. onPostExecute closes the dialog before
 * sending.
 */
package com.cyrotro.picplaypost.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.io.File;

public class SettingsActivity$GetLogsAsyncTask extends AsyncTask<Void, Void, String>
{
  final SettingsActivity settingsActivity;
  private Context context;

  public SettingsActivity$GetLogsAsyncTask(SettingsActivity settingsActivity, Context context)
  {
    this.settingsActivity = settingsActivity;

    this.context = context;
  }

  protected String createLogsFile(Void... params)
  {
    // Names the worker thread with the activity's shared counter; the counter is a byte, so after
    // 127 the suffix wraps to -128.
    Thread.currentThread().setName("AT_GetLogs_" + SettingsActivity.incrementCounter());

    try
    {
      File logs = UIUtils.getLogsFile(context);
      if (logs != null)
        return logs.getAbsolutePath();

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Reached when getLogsFile returns null or throws, in which case sendLogs receives null.
    return null;
  }

  @Override
  protected void onPreExecute()
  {
    settingsActivity.progressDialog = new ProgressDialog(settingsActivity);
    settingsActivity.progressDialog.setMessage(settingsActivity.getResources().getString(R.string.progress_logs));
    settingsActivity.progressDialog.setCanceledOnTouchOutside(false);
    settingsActivity.progressDialog.setCancelable(false);
    settingsActivity.progressDialog.show();
  }

  @Override
  protected String doInBackground(Void... params)
  {
    return createLogsFile(params);
  }

  @Override
  protected void onPostExecute(String logs)
  {
    onLogsCreated(logs);
  }

  protected void onLogsCreated(String filePath)
  {
    // The check skips a dialog that was already dismissed or never created, so cancel runs only on
    // a visible one.
    if (settingsActivity.progressDialog != null && settingsActivity.progressDialog.isShowing())
      settingsActivity.progressDialog.cancel();

    if (filePath != null)
      UIUtils.sendLogs(settingsActivity, filePath);
    else
      UIUtils.sendLogs(settingsActivity, null);
  }
}
