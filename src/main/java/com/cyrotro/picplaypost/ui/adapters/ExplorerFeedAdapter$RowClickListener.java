/*
 * Forwards a tap on a feed row to the adapter's itemClickListener, together with the holder given
 * when this listener was made, so the callee knows which row's data.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;

class ExplorerFeedAdapter$RowClickListener implements View.OnClickListener {
    final ExplorerFeedAdapter adapter;
    final ExplorerFeedAdapter$Holder holder;

    ExplorerFeedAdapter$RowClickListener(ExplorerFeedAdapter adapter, ExplorerFeedAdapter$Holder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        adapter.itemClickListener.onItemClicked(v, holder);
    }
}
