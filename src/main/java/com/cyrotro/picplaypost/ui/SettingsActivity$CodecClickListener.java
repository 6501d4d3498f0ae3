/*
 * Shows the names that MimeTypeUtils finds for H.264 decoders, in a plain list dialog titled with
 * the codec label.
 */
package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.utils.MimeTypeUtils;

import java.util.List;

class SettingsActivity$CodecClickListener
  implements View.OnClickListener
{
  final SettingsActivity activity;

  SettingsActivity$CodecClickListener(SettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    // Lists the device's H.264 decoders in the order the app tries them.
    List<String> names = MimeTypeUtils.findDecoderNames("video/avc", 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    // The null item listener makes the entries display-only; the list is copied into an array
    // because setItems takes one.
    new AlertDialog.Builder(activity).setTitle(R.string.label_codec).setItems(names.toArray(new String[names.size()]), null).show();
  }
}
