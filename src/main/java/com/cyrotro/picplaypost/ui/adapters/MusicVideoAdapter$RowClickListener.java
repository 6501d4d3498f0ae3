/*
 * Reports a tap on a music-video row to the adapter's observer, passing the row's bound video.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;

import com.mixcord.itunesmusicsdk.model.ItemVideo;

class MusicVideoAdapter$RowClickListener implements View.OnClickListener {
    final MusicVideoAdapter adapter;

    MusicVideoAdapter$RowClickListener(MusicVideoAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View v) {
        MusicVideoAdapter$Holder holder = (MusicVideoAdapter$Holder)v.getTag();
        // Taps are ignored while the adapter is not clickable, or when the row has no holder or no
        // video yet.
        if(null != holder && adapter.clickable) {
            ItemVideo item = holder.item;
            if(null != item) {
                adapter.observer.onVideoSelected(item);
            }
        }
    }
}
