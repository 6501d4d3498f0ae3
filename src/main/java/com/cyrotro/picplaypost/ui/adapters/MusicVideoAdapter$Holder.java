/*
 * Per-row state for MusicVideoAdapter: the video bound to the row, and its artwork view once
 * getView has looked it up.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.widget.ImageView;

import com.mixcord.itunesmusicsdk.model.ItemVideo;

public class MusicVideoAdapter$Holder {
    ItemVideo item;
    ImageView artwork;

    final MusicVideoAdapter adapter;

    public MusicVideoAdapter$Holder(MusicVideoAdapter adapter)
    {
        this.adapter = adapter;
    }
}
