/*
 * Lists iTunes music videos, one item_music_video row each, and reports taps through a
 * MusicVideoSearchActivity$Observer. getView reuses or creates a row with its
 * MusicVideoAdapter$Holder and MusicVideoAdapter$RowClickListener and writes the track name and
 * the artist and collection names. While the adapter is clickable, it also starts an artwork
 * download, whose result is handled by MusicVideoAdapter$ArtworkAction or
 * MusicVideoAdapter$ArtworkErrorAction. The clickable flag is shared with the row click listener,
 * which checks it on every tap.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.MusicVideoSearchActivity$Observer;
import com.mixcord.itunesmusicsdk.ITunesApi;
import com.mixcord.itunesmusicsdk.model.ItemVideo;
import com.mixcord.itunesmusicsdk.util.Bucket1;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * 音乐适配器
 */
@SuppressWarnings("JavaDoc")
public class MusicVideoAdapter extends ArrayAdapter<ItemVideo>  {

    private LayoutInflater inflater = null;

    private ITunesApi iTunesApi;

    /**
     * Read by MusicVideoAdapter$RowClickListener on each tap and by getView when binding; it
     * starts true.
     */
    boolean clickable;
    MusicVideoSearchActivity$Observer observer;

    public MusicVideoAdapter(Context context, int resource, List<ItemVideo> objects, MusicVideoSearchActivity$Observer observer) {
        super(context, resource, objects);

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.observer = observer;

        // The iTunes client comes from the app-wide module, not from the caller.
        iTunesApi = PicPlayPostModule.getInstance().getITunesApi();

        this.clickable = true;
    }

    public boolean getClickable() {
        return this.clickable;
    }

    /**
     * Returns this for chaining. getView applies the new value to each row as it is bound, and the
     * row click listener checks it on every tap.
     */
    public MusicVideoAdapter setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View myView = convertView;
        MusicVideoAdapter$Holder holder;

        try {
            if (myView != null)
                holder = (MusicVideoAdapter$Holder)myView.getTag();
            else {
                myView = this.inflater.inflate(R.layout.item_music_video, parent, false);

                try {
                    // The holder starts empty; its item and artwork are filled in during binding
                    // below.
                    holder = new MusicVideoAdapter$Holder(this);
                    myView.setTag(holder);
                    myView.setClickable(true);
                    myView.setOnClickListener(new MusicVideoAdapter$RowClickListener(this));
                } catch (Exception e) {
                    Timber.e(e, "");
                    return myView;
                }
            }
        } catch (Exception e) {
            Timber.e(e, "");
            return myView;
        }

        try {
            myView.setClickable(this.clickable);

            ItemVideo item = getItem(position);
            // A null item leaves the row showing whatever text it had before.
            if (item == null) {
                return myView;
            } else {
                holder.item = item;
            }

            TextView textView;
            String text;

            textView = (TextView)myView.findViewById(R.id.idMIVTextView1);
            text = item.getTrackCensoredName();
            if (textView != null && text != null)
                textView.setText(text);

            textView = (TextView)myView.findViewById(R.id.idMIVTextView2);
            // Concatenation never yields null, so for artist A and collection B the second line
            // reads A-B, and a missing part appears as the text null.
            text = item.getArtistName() + "-" + item.getCollectionCensoredName();
            if (textView != null && text != null)
                textView.setText(text);

            // A recycled row drops the artwork of the item it showed before.
            if (holder.artwork != null)
                holder.artwork.setImageDrawable(null);

            // Artwork is fetched only while the adapter is clickable; otherwise no download starts
            // for this row.
            if (this.clickable) {
                // The artwork view is looked up on every bind and kept in the holder, which lets
                // the clearing step above reach it on the row's next bind.
                holder.artwork = (ImageView)myView.findViewById(R.id.idMIVImageView);
                String url100 = item.getArtworkUrl100();

                if (holder.artwork != null) {
                    // The download runs on the io scheduler and its result arrives on the main
                    // thread. The holder rides in the first slot of the Bucket1 so the callback
                    // knows which row to update; a result that arrives after the row was bound to
                    // another item is dropped. Success goes to MusicVideoAdapter$ArtworkAction and errors
                    // to MusicVideoAdapter$ArtworkErrorAction.
                    iTunesApi.downLoadWithUserAgentReturnWith(
                            url100, new Bucket1(holder, null))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .filter(new Func1<Bucket1, Boolean>() {
                                @Override
                                public Boolean call(Bucket1 bucket) {
                                    return holder.item == item;
                                }
                            })
                            .subscribe(new MusicVideoAdapter$ArtworkAction(this), new MusicVideoAdapter$ArtworkErrorAction(this));
                }
            }
        } catch (Exception e) {
            Timber.e(e, "");
            return myView;
        }

        return myView;
    }
}
