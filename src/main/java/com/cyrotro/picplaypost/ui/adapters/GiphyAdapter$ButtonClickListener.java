package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;

import com.cyrotro.picplaypost.china.R;

/**
 * The detail and download buttons of a row; each carries its row's holder as tag.
 */
class GiphyAdapter$ButtonClickListener implements View.OnClickListener {
    final GiphyAdapter adapter;

    GiphyAdapter$ButtonClickListener(GiphyAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View v) {
        GiphyAdapter$Holder holder = (GiphyAdapter$Holder) v.getTag();
        if (v.getId() == R.id.idGiphyDownLoad) {
            adapter.itemClickListener.onDownloadClicked(holder);
        } else {
            adapter.itemClickListener.onDetailClicked(holder);
        }
    }
}
