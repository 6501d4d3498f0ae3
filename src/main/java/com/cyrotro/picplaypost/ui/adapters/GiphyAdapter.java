/*
 * Lists Giphy results, one item_giphy row each. For a recycled row, getView reuses its
 * GiphyAdapter$Holder, clearing the image and stopping any video. Otherwise it inflates a row with
 * the adapter's layout params and shared play click listener and builds its holder. It then
 * returns the row to its idle look and copies the item's urls, id and original size into the
 * holder. A still picture is loaded only when the item has one, and every failure is logged and
 * returns the row as far as it got.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.giphy.models.GiphyData;
import com.cyrotro.picplaypost.ui.GiphyActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

@SuppressWarnings("JavaDoc")
public class GiphyAdapter extends ArrayAdapter<GiphyData> {
    GiphyAdapter$ItemClicked itemClickListener;
    View.OnClickListener clickListener = new GiphyAdapter$ButtonClickListener(this);

    private LayoutInflater inflater;
    /**
     * The log tag reuses the simple name of GiphyActivity rather than this class.
     */
    private final String logTag = GiphyActivity.class.getSimpleName();
    private AbsListView.LayoutParams itemLayoutParams;
    private View.OnClickListener playClickListener = new GiphyAdapter$PlayClickListener(this);

    public GiphyAdapter(Context context, int textViewResourceId, List<GiphyData> objects, AbsListView.LayoutParams layoutParams, GiphyAdapter$ItemClicked listener) {
        super(context, textViewResourceId, objects);

        Timber.tag(logTag);

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemClickListener = listener;
        this.itemLayoutParams = layoutParams;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View myView = convertView;
        GiphyAdapter$Holder holder;

        try {
            if (myView != null) {
                holder = (GiphyAdapter$Holder) myView.getTag();
                holder.image.setImageBitmap(null);

                // A recycled row may still be playing the previous item's clip, so playback stops
                // before the row shows another item.
                if (holder.video.isPlaying()) {
                    holder.video.stopPlayback();
                }
            } else {
                myView = this.inflater.inflate(R.layout.item_giphy, parent, false);
                myView.setLayoutParams(this.itemLayoutParams);
                // Every new row shares the same play click listener instance.
                myView.setOnClickListener(playClickListener);
                holder = new GiphyAdapter$Holder(this, myView);
                myView.setTag(holder);
            }
        } catch (Exception e) {
            Timber.e(e, "Exception in getView");

            return myView;
        }

        try {
            // Each bind hides the progress bar, controls and video and shows the image, so a row
            // recycled during playback or a download starts from the idle state.
            myView.setClickable(true);
            holder.progressBar.setVisibility(View.GONE);
            holder.controlGroup.setVisibility(View.GONE);
            holder.video.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.position = position;
            GiphyData item = getItem(position);
            holder.videoUrl = item.getVideoUrl().isPresent() ? item.getVideoUrl().get() : "";
            holder.originalUrl = item.getOriginalUrl().isPresent() ? item.getOriginalUrl().get() : "";
            holder.source = item.getSource().isPresent() ? item.getSource().get() : "";
            holder.id = item.id;
            // Width, height and size come from the original rendition's image data.
            holder.width = item.images.original.width;
            holder.height = item.images.original.height;
            holder.size = item.images.original.size;
            // With no still url no load starts, and a recycled row keeps the image that was
            // cleared above.
            if (item.getStillUrl().isPresent())
                Picasso.with(getContext()).load(item.getStillUrl().get()).error(R.drawable.explore_create_home).noFade().into(holder.stillImage);
        } catch (Exception e) {
            Timber.e(e, "Exception in getView");

            return myView;
        }

        return myView;
    }
}
