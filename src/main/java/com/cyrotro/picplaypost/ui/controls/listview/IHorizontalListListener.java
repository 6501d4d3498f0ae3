package com.cyrotro.picplaypost.ui.controls.listview;

/**
 * Told which item is leftmost in a HorizontalListView as the user scrolls it.
 */
public interface IHorizontalListListener {
    void onLeftItemChanged(int index);
}
