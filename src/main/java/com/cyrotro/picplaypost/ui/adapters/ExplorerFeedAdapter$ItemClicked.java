package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;

/**
 * Told when a row of the explorer feed is tapped; the holder carries the row's item.
 */
public interface ExplorerFeedAdapter$ItemClicked {
    void onItemClicked(View view, ExplorerFeedAdapter$Holder holder);
}
