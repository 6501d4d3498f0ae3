/*
 * Binds six views of ItunesMusicActivity by resource id and clears them again. inject looks each
 * id up through the ButterKnife finder and casts it to the field's type. reset sets the same six
 * fields back to null.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.china.R;

public class ItunesMusicActivity$$ViewInjector {
  /**
   * Every lookup is required, so a layout that lacks any of these ids fails here. The quoted
   * string names the field in that failure message.
   */
  public static void inject(ButterKnife.Finder finder, final com.cyrotro.picplaypost.ui.ItunesMusicActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.idFMSearchBouncyList, "field 'searchBouncyList'");
    target.searchBouncyList = (ScrollView) view;
    view = finder.findRequiredView(source, R.id.idFMTrendBouncyList, "field 'trendBouncyList'");
    target.trendBouncyList = (ScrollView) view;
    view = finder.findRequiredView(source, R.id.idFMTrendContainer, "field 'trendingItemContainer'");
    target.trendingItemContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.idFMProgressBar, "field 'progressBar'");
    target.progressBar = view;
    view = finder.findRequiredView(source, R.id.idFMSearchContainer, "field 'searchItemContainer'");
    target.searchItemContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.idFMTrendingLabel, "field 'trendingBanner'");
    target.trendingBanner = view;
  }

  /**
   * Drops every reference that inject set.
   */
  public static void reset(com.cyrotro.picplaypost.ui.ItunesMusicActivity target) {
    target.searchBouncyList = null;
    target.trendBouncyList = null;
    target.trendingItemContainer = null;
    target.progressBar = null;
    target.searchItemContainer = null;
    target.trendingBanner = null;
  }
}
