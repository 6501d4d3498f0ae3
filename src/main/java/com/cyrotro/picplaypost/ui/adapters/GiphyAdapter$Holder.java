/*
 * Binds a row's views by injection, wraps its image in an AnimatedTarget and tags both buttons
 * with this holder, so the adapter's shared click listener can find the row from the tapped
 * button.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;

/**
 * Row tag of the Giphy list: its views, bound by the injector, and the item fields getView writes
 * on every bind.
 */
public class GiphyAdapter$Holder {
    public View progressBar;
    public Button detailButton;
    public Button downloadButton;
    public ImageView image;
    public VideoView video;
    public ViewGroup controlGroup;
    public AnimatedTarget stillImage;
    public int position;
    public String videoUrl;
    public String originalUrl;
    public String source;
    public String id;
    public String width;
    public String height;
    public String size;
    public GiphyAdapter$Holder(GiphyAdapter adapter, View row) {
        // Must run first: the lines after it use image and the two buttons, which are null until
        // injection fills them.
        ButterKnife.inject(this, row);
        this.stillImage = new AnimatedTarget(image, adapter.getContext());
        // GiphyAdapter$ButtonClickListener reads this tag back to get the row's holder.
        detailButton.setTag(this);
        downloadButton.setTag(this);
        // Both buttons share one listener, which tells them apart by view id.
        detailButton.setOnClickListener(adapter.clickListener);
        downloadButton.setOnClickListener(adapter.clickListener);
    }
}
