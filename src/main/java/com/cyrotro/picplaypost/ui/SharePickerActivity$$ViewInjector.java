/*
 * Binds the share picker screen's views to SharePickerActivity's fields and wires its cancel
 * button, finding each view by id through ButterKnife's Finder, which fails on a missing view and
 * names the field in its message. inject fills four fields and sets one click listener; reset
 * nulls the same four fields.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;

public class SharePickerActivity$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final SharePickerActivity target, Object source)
    {
        target.bouncyGridView = (BouncyGridView)finder.findRequiredView(source, R.id.idSPGridView, "field 'bouncyGridView'");
        target.container = finder.findRequiredView(source, R.id.idPSContainer, "field 'container'");
        target.progressBar = (ProgressBar)finder.findRequiredView(source, R.id.idPSProgressBar, "field 'progressBar'");
        target.textView = (TextView)finder.findRequiredView(source, R.id.idPSTextView, "field 'textView'");
        // The debouncing listener drops repeat taps that arrive before the first has been handled,
        // so one tap pauses the render and opens one dialog.
        finder.findRequiredView(source, R.id.idPSCancelButton, "method 'onCancelButtonClicked'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCancelButtonClicked(view);
            }
        });
    }

    /**
     * Only the field references are cleared; the listener set on the cancel button by inject stays
     * attached.
     */
    public static void reset(SharePickerActivity target)
    {
        target.bouncyGridView = null;
        target.container = null;
        target.progressBar = null;
        target.textView = null;
    }
}
