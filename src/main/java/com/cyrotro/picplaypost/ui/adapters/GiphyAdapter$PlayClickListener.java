package com.cyrotro.picplaypost.ui.adapters;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

/**
 * A tap on a row plays its GIF's video in place of the still and shows the row's buttons once the
 * video is ready.
 */
class GiphyAdapter$PlayClickListener implements View.OnClickListener {
    final GiphyAdapter adapter;

    GiphyAdapter$PlayClickListener(GiphyAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View row) {
        final GiphyAdapter$Holder holder = (GiphyAdapter$Holder) row.getTag();
        row.setClickable(false);
        holder.progressBar.setVisibility(View.VISIBLE);
        // The video view opens its uri only once it is shown; the still covers it until then.
        holder.video.setVisibility(View.VISIBLE);
        holder.video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                holder.image.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.controlGroup.setVisibility(View.VISIBLE);
                holder.video.start();
            }
        });
        holder.video.setVideoURI(Uri.parse(holder.videoUrl));
    }
}
