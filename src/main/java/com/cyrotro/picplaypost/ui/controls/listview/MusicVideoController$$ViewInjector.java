/*
 * Binds the three child views of a music video list row into the public fields of a
 * MusicVideoController, and clears them again. inject looks up each id in source as a required
 * view; reset sets the same fields back to null.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.china.R;

public class MusicVideoController$$ViewInjector
{

    public MusicVideoController$$ViewInjector()
    {
    }

    /**
     * Called from ButterKnife.inject in the controller's constructor, so the fields are filled
     * before that constructor first reads them.
     */
    public static void inject(ButterKnife.Finder finder, final MusicVideoController target, Object source)
    {
        target.imageView = (ImageView)finder.findRequiredView(source, R.id.idMIVImageView, "field 'imageView'");
        target.label1 = (TextView)finder.findRequiredView(source, R.id.idMIVTextView1, "field 'label1'");
        target.label2 = (TextView)finder.findRequiredView(source, R.id.idMIVTextView2, "field 'label2'");
    }

    public static void reset(MusicVideoController target)
    {
        target.imageView = null;
        target.label1 = null;
        target.label2 = null;
    }
}
