/*
 * Holds the views of one explore-feed row and the data bound to it. The constructor finds the
 * row's feed image, play icon, profile picture, profile name and description in the inflated view.
 * It wraps the two images in AnimatedTarget objects for Picasso to load into and sets their
 * starting state. ExplorerFeedAdapter.getView then rewrites the public data fields on every bind.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;
import com.cyrotro.picplaypost.utils.RoundedImageView;

public class ExplorerFeedAdapter$Holder {
    public ImageView image;
    public ImageView playIcon;
    public RoundedImageView profileImage;
    public TextView profileName;
    public TextView description;
    public AnimatedTarget imageTarget;
    public AnimatedTarget profileTarget;
    public int position;
    public int frameType;
    public int frameRatioType;
    public String userDescription;
    public String featureId;
    public String userName;
    public String sourceUrl;
    public String mediaType;
    public String mediaThumbUrl;
    public String originalUrl;
    public String videoUrl;
    public int socialType;
    final ExplorerFeedAdapter adapter;

    public ExplorerFeedAdapter$Holder(ExplorerFeedAdapter adapter, View v) {
        this.adapter = adapter;
        this.image = (ImageView)v.findViewById(R.id.idImageViewFeedImage);
        this.playIcon = (ImageView)v.findViewById(R.id.idImageViewPlayController);
        this.profileImage = (RoundedImageView)v.findViewById(R.id.idImageViewProfileIcon);
        this.profileName = (TextView)v.findViewById(R.id.idTextViewProfileName);
        this.description = (TextView)v.findViewById(R.id.idTextViewDescription);
        // Each row keeps one target per image for its whole life, so every later load for this row
        // goes into the same target.
        this.imageTarget = new AnimatedTarget(this.image, adapter.context);
        this.profileTarget = new AnimatedTarget(this.profileImage, adapter.context);
        this.profileImage.setVisibility(View.VISIBLE);
        this.profileName.setVisibility(View.VISIBLE);
        // Starts hidden at 70% opacity; getView shows it only when the bound item has a usable
        // video url.
        this.playIcon.setAlpha(0.7F);
        this.playIcon.setVisibility(View.GONE);
    }
}
