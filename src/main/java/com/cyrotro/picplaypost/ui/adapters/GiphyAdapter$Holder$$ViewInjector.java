/*
 * Connects a GiphyAdapter$Holder to the views of one row. inject looks up each of six fields by id
 * in source through a ButterKnife Finder and casts it to the field's type. reset sets the same six
 * fields back to null, so the holder no longer refers to that row.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.ButterKnife.Finder;

import com.cyrotro.picplaypost.china.R;

public class GiphyAdapter$Holder$$ViewInjector {
    public GiphyAdapter$Holder$$ViewInjector() {
    }

    public static void inject(Finder finder, GiphyAdapter$Holder target, Object source) {
        // findRequiredView throws when the id is missing, and the quoted field name goes into its
        // message.
        target.progressBar = finder.findRequiredView(source, R.id.idGiphyPb, "field \'progressBar\'");
        target.detailButton = (Button)finder.findRequiredView(source, R.id.idGiphyDetial, "field \'detailButton\'");
        target.downloadButton = (Button)finder.findRequiredView(source, R.id.idGiphyDownLoad, "field \'downloadButton\'");
        target.image = (ImageView)finder.findRequiredView(source, R.id.idGiphyImageView, "field \'image\'");
        target.video = (VideoView)finder.findRequiredView(source, R.id.idGiphyVideoView, "field \'video\'");
        target.controlGroup = (ViewGroup)finder.findRequiredView(source, R.id.idGiphyControlGroup, "field \'controlGroup\'");
    }

    public static void reset(GiphyAdapter$Holder target) {
        target.progressBar = null;
        target.detailButton = null;
        target.downloadButton = null;
        target.image = null;
        target.video = null;
        target.controlGroup = null;
    }
}
