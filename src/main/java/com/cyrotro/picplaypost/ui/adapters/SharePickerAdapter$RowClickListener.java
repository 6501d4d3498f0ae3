/*
 * Handles a tap on a share-target row: it vibrates for 20 ms, dims the row, and passes the row's
 * app entry to the adapter's listener.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.pm.ResolveInfo;
import android.view.View;

class SharePickerAdapter$RowClickListener implements View.OnClickListener {
    final SharePickerAdapter adapter;

    SharePickerAdapter$RowClickListener(SharePickerAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View v) {
        adapter.vibrator.vibrate(20L);
        v.setAlpha(0.4F);
        // The tag holds the position the row was last bound to; getView rewrites it on each bind
        // and restores full opacity.
        int position = ((Integer)v.getTag()).intValue();
        ResolveInfo info = adapter.getItem(position);
        adapter.itemClickListener.onItemClick(v, info);
    }
}
