/*
 * Lists explore-feed items in a ListView, one item_feed row each. getView either reuses a recycled
 * row's ExplorerFeedAdapter$Holder or inflates a new row, builds its holder and attaches an
 * ExplorerFeedAdapter$RowClickListener that is given that holder. It then copies the item's
 * optional fields into the holder, fills the name and description text, and starts two Picasso
 * loads, one for the thumbnail and one for the profile picture. Each stage is wrapped so that a
 * failure is logged and the row is returned as far as it got.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.explorer.model.Featureditem;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

@SuppressWarnings("JavaDoc")
public class ExplorerFeedAdapter extends ArrayAdapter<Featureditem> {

    ExplorerFeedAdapter$ItemClicked itemClickListener;
    private LayoutInflater inflater;
    private AbsListView.LayoutParams itemLayoutParams;

    private int imageWidth, imageHeight;
    private DisplayMetrics displayMetrics;
    Context context;
    private int lastPosition = -1;

    private static final int indexMap[] = {-1, 0, 1, 2, 3, 4, 6, 5, 7, 8, 12, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 19, 21, 22, 29, 30, 33, 34, 35, 36, 25, 26, 24, 23, 27, 28, 32, 31, 38, 37, 39, 41, 40, 42, 47, 45, 44, 46};

    public ExplorerFeedAdapter(Context context, int textViewResourceId, List<Featureditem> objects, AbsListView.LayoutParams layoutParams, ExplorerFeedAdapter$ItemClicked listener, int width, int height) {
        super(context, textViewResourceId, objects);

        Timber.tag("ExplorerFeedAdapter");

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;
        itemClickListener = listener;
        itemLayoutParams = layoutParams;
        imageWidth = width;
        imageHeight = height;

        displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ExplorerFeedAdapter$Holder holder;
        View myView = convertView;

        try {
            if (myView == null) {
                myView = inflater.inflate(R.layout.item_feed, parent, false);

                try {
                    holder = new ExplorerFeedAdapter$Holder(this, myView);
                    myView.setTag(holder);
                    myView.setClickable(true);
                    myView.setOnClickListener(new ExplorerFeedAdapter$RowClickListener(this, holder));
                } catch (Exception e) {
                    Timber.e(e, "Exception in getView");

                    // If the holder can't be built, the inflated row is returned unbound, with no
                    // tag and no click listener.
                    return myView;
                }
            } else {
                // A recycled row drops its previous item's pictures at once, so they don't show
                // while the new loads run.
                holder = (ExplorerFeedAdapter$Holder) myView.getTag();
                holder.image.setImageBitmap(null);
                holder.profileImage.setImageBitmap(null);
            }
        } catch (Exception e) {
            Timber.e(e, "Exception in getView");

            return myView;
        }

        try {
            holder.position = position;

            Featureditem item = getItem(position);

            // Absent frame values become -1 and absent strings become an empty string, so later
            // setText calls and readers of the holder never get null from these fields.
            holder.frameType = item.getFrametype().isPresent() ? item.getFrametype().get() : -1;
            holder.frameRatioType = item.getFrameratiotype().isPresent() ? item.getFrameratiotype().get() : -1;

            holder.userDescription = item.getUserdescription().isPresent() ? item.getUserdescription().get() : "";
            holder.userName = item.getUsername().isPresent() ? item.getUsername().get() : "";

            holder.originalUrl = item.getOriginalurl().isPresent() ? item.getOriginalurl().get() : "";
            holder.featureId = item.getId().isPresent() ? item.getId().get() : "";
            holder.profileName.setText(holder.userName);
            holder.description.setText(holder.userDescription);
            // sourceUrl is filled from the same originalurl field as originalUrl.
            holder.sourceUrl = item.getOriginalurl().isPresent() ? item.getOriginalurl().get() : "";
            // A video url containing "none" means the item has no video
            String videoUrl = item.getVideourl().orNull();
            // For example, a url ending in /none.mp4 leaves videoUrl null, so mediaType is IMAGE
            // and the play icon stays hidden; any other non-null url gives VIDEO and a visible
            // icon.
            if (videoUrl == null || videoUrl.contains("none")) {
                holder.videoUrl = null;
            } else {
                holder.videoUrl = videoUrl;
            }
            holder.socialType = item.getSocialtype();
            holder.mediaType = holder.videoUrl != null ? "VIDEO" : "IMAGE";
            holder.playIcon.setVisibility(holder.videoUrl != null ? View.VISIBLE : View.GONE);
            holder.mediaThumbUrl = item.getMediathumburl().isPresent() ? item.getMediathumburl().get() : "";

            String profileUrl = item.getProfileurl().isPresent() ? item.getProfileurl().get() : "";

            // The thumbnail is scaled to the width and height given to the constructor and falls
            // back to a placeholder drawable if the load fails.
            Picasso.with(context.getApplicationContext()).load(holder.mediaThumbUrl).error(R.drawable.explore_create_home).resize(imageWidth, imageHeight).into(holder.imageTarget);
            // The profile picture loads at its own size, with no fade and its own fallback
            // drawable.
            Picasso.with(context.getApplicationContext()).load(profileUrl).error(R.drawable.ppp_feedprofile).noFade().into(holder.profileTarget);
        } catch (Exception e) {
            // A failure here leaves the row partly bound to the new item, holding whatever fields
            // were set before the exception.
            Timber.e(e, "Exception in getView");

            return myView;
        }

        return myView;
    }
}
