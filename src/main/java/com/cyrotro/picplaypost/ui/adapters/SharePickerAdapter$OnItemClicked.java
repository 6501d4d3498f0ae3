/*
 * Callback for a tap on a share-target row, given the tapped view and the app entry it shows.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.pm.ResolveInfo;
import android.view.View;

public interface SharePickerAdapter$OnItemClicked {
    void onItemClick(View view, ResolveInfo resolveInfo);
}
