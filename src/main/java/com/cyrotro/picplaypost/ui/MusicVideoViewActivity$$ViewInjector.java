/*
 * Binds the five views of the music video screen into the activity's package-visible fields by
 * resource id, and clears them again. ButterKnife.inject on the activity reaches inject, and reset
 * undoes it.
 */
package com.cyrotro.picplaypost.ui;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.china.R;

public class MusicVideoViewActivity$$ViewInjector
{
  /**
   * findRequiredView throws when source lacks an id, and its message names the field from the
   * third argument, so a layout missing any of these ids makes the inject fail.
   */
  public static void inject(ButterKnife.Finder finder, MusicVideoViewActivity target, Object source)
  {
    target.progressBar = ((ProgressBar)finder.findRequiredView(source, R.id.idMVPProgress, "field 'progressBar'"));
    target.videoViewer = ((VideoView)finder.findRequiredView(source, R.id.idMVPViewer, "field 'videoViewer'"));
    target.playButton = ((ImageView)finder.findRequiredView(source, R.id.idMVPPlay, "field 'playButton'"));
    target.label1 = ((TextView)finder.findRequiredView(source, R.id.idMVPLabel1, "field 'label1'"));
    target.label2 = ((TextView)finder.findRequiredView(source, R.id.idMVPLabel2, "field 'label2'"));
  }

  public static void reset(MusicVideoViewActivity target)
  {
    target.progressBar = null;
    target.videoViewer = null;
    target.playButton = null;
    target.label1 = null;
    target.label2 = null;
  }
}
