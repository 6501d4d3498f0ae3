/*
 * Binds the views of one iTunes song row to an ITuneController with ButterKnife's Finder, and
 * undoes that binding. inject looks up each view by id in the source, casts it to the field's type
 * and stores it. The media controller, buy and use-song views also get debouncing click listeners
 * that all forward to the controller's single onClick, which tells them apart by view id. reset
 * clears every field that inject sets.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

import com.cyrotro.picplaypost.china.R;

/** Injector for ITuneController */
public class ITuneController$$ViewInjector {
  public static void inject(Finder finder, final com.cyrotro.picplaypost.ui.controls.listview.ITuneController target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is missing from the source,
    // so binding stops at the first view the layout lacks.
    target.imageView = (android.widget.ImageView) finder.findRequiredView(source, R.id.idMSIImageView, "field 'imageView'");
    target.title = (android.widget.TextView) finder.findRequiredView(source, R.id.idMSITextView1, "field 'title'");
    target.label = (android.widget.TextView) finder.findRequiredView(source, R.id.idMSITextView2, "field 'label'");
    target.timer = (android.widget.TextView) finder.findRequiredView(source, R.id.idMSIMediaTime, "field 'timer'");
    target.mediaControllerLayout = finder.findRequiredView(source, R.id.idMSIExpand, "field 'mediaControllerLayout'");
    target.seekBar = (android.widget.SeekBar) finder.findRequiredView(source, R.id.idMSIMediaSeekBar, "field 'seekBar'");
    // One local view is reused for each clickable view: it is stored in its field and given a
    // listener before the next lookup overwrites it.
    view = finder.findRequiredView(source, R.id.idMSIMediaController, "field 'mediaController' and method 'onClick'");
    target.mediaController = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.idMSIBuyButton, "field 'buySongButton' and method 'onClick'");
    target.buySongButton = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.idMSIUseSongButton, "field 'useSongButton' and method 'onClick'");
    target.useSongButton = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClick(view);
        }
      });
  }

  public static void reset(com.cyrotro.picplaypost.ui.controls.listview.ITuneController target) {
    target.imageView = null;
    target.title = null;
    target.label = null;
    target.timer = null;
    target.mediaControllerLayout = null;
    target.seekBar = null;
    target.mediaController = null;
    target.buySongButton = null;
    target.useSongButton = null;
  }
}
