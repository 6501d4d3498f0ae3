/*
 * Binds the slideshow editor's two length buttons, progress bar and grid view from an inflated
 * layout onto the activity's fields, and clears them again in reset. inject has to run after the
 * layout exists, since it looks each view up in it. Both button listeners are ButterKnife's
 * DebouncingOnClickListener, which drops rapid repeated taps before forwarding to
 * target.onClickPlayButton.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

import com.cyrotro.picplaypost.china.R;

public class SlideShowEditorActivity$$ViewInjector {
  /**
   * Each required view fails loudly if its id is missing from the layout. Both buttons route to
   * onClickPlayButton, which tells them apart by view id.
   */
  public static void inject(Finder finder, final com.cyrotro.picplaypost.ui.SlideShowEditorActivity target, Object source) {
    View view;
    // The description string only serves to name the field and method in the exception raised for
    // a missing view.
    view = finder.findRequiredView(source, R.id.idEditorSlideShowVine, "field 'vine' and method 'onClickPlayButton'");
    target.vine = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.onClickPlayButton(v);
        }
      });
    view = finder.findRequiredView(source, R.id.idEditorSlideShowInstagram, "field 'instagram' and method 'onClickPlayButton'");
    target.instagram = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.onClickPlayButton(v);
        }
      });
    view = finder.findRequiredView(source, R.id.idEditorSlideShowProgress, "field 'progressBar'");
    target.progressBar = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, R.id.idGridView, "field 'bouncyGridView'");
    target.bouncyGridView = (com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView) view;
  }
  /**
   * Clears the same four fields that inject set, so the activity stops referencing those views.
   */
  public static void reset(com.cyrotro.picplaypost.ui.SlideShowEditorActivity target) {
    target.vine = null;
    target.instagram = null;
    target.progressBar = null;
    target.bouncyGridView = null;
  }
}
