/*
 * Hosts the frame editing view and wires its placeholder touch events to the shared frame instance
 * held by the ApplicationState application context. The same events are forwarded to the host
 * activity through Callbacks. onCreateView binds the view to that frame instance and registers
 * this fragment as its listener. Each tap, select, drag and drop event updates the selected or
 * dragged placeholder on the shared instance, then invalidates the view so it redraws. A drag
 * records the dragged index, and the later drop reads it back, swaps media with the target and
 * resets both indices to -1.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PlaceholderMedia;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.MainActivity;
import com.cyrotro.picplaypost.ui.controls.FrameEditView;
import com.cyrotro.picplaypost.utils.MediaScanner;
import com.cyrotro.picplaypost.utils.UIUtils;

public class FrameEditFragment extends Fragment implements FrameEditView.FrameEventsListener {

    /**
     * Only set to null in onDestroyView here; nothing in this fragment assigns it.
     */
    MediaScanner mediaScanner;

    private FrameEditFragment.Callbacks callbacks;
    private FrameEditView frameView;
    /**
     * Index of the selected placeholder; -1 means nothing is selected.
     */
    private int selectedPlaceholder = -1;

    /**
     * No-op callbacks that replace the activity on detach, so later events reach no activity.
     */
    private Callbacks defaultCallbacks = new Callbacks() {
        public void onPlaceholderClicked() {
        }

        public void onPlaceholderSelected() {
        }

        public void onFrameEdited() {
        }

        public void onSelectionCleared() {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_frame_edit, container, false);

        ApplicationState appState = (ApplicationState) getActivity().getApplicationContext();
        frameView = (FrameEditView) view.findViewById(R.id.fev_frame_edit);
        // With no frame instance in the application, the activity is finished and MainActivity
        // started again; restartingApp marks this restart, and the view stays empty.
        if (appState.getFrameInstance() == null) {
            UIUtils.restartingApp = true;
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
            return view;
        }

        // The frame instance is given to the view before this fragment registers as its listener.
        frameView.setFrameInstance(appState.getFrameInstance());
        attachListener();

        return view;
    }

    public FrameEditView getFrameView() {
        return this.frameView;
    }

    public void invalidateFrame() {
        this.frameView.invalidate();
    }

    public void resetFrame() {
        this.frameView.reset();
    }

    /**
     * Returns the view's first width and height as the view reports them.
     */
    public int getFirstWidth() {
        return frameView.getvFirstWidth();
    }

    public int getFirstHeight() {
        return frameView.getvFirstHeight();
    }

    private void attachListener() {
        frameView.setFrameEventsListener(this);
    }


    /**
     * Presses are ignored; only taps, selections, drags and drops act.
     */
    @Override
    public void onPlaceholderPressed(int index) {

    }

    @Override
    public void onPlaceholderTapped(int index) {
        Log.d("PPP-FrameEditFragment", "Clicked placeholder: " + index);
        if (callbacks != null)
            callbacks.onPlaceholderClicked();
        frameView.invalidate();
    }

    /**
     * A negative index means the selection was removed: the activity gets onSelectionCleared
     * instead of onPlaceholderSelected, and -1 is stored on the frame instance.
     */
    @Override
    public void onPlaceholderSelected(int index) {
        Log.d("PPP-FrameEditFragment", "Clicked placeholder: " + index);

        selectedPlaceholder = index;
        ((ApplicationState) getActivity().getApplicationContext()).getFrameInstance().setSelectedPlaceholder(selectedPlaceholder);

        if (selectedPlaceholder < 0) {
            if (callbacks != null)
                callbacks.onSelectionCleared();
        } else {
            if (callbacks != null)
                callbacks.onPlaceholderSelected();

        }
        frameView.invalidate();
    }

    /**
     * Returning false for a negative index refuses the drag. Otherwise the dragged index is stored
     * and any selection is cleared, so dragging and selecting never overlap.
     */
    @Override
    public boolean onPlaceholderDragged(int index) {
        Log.d("PPP-FrameEditFragment", "Drag placeholder: " + index);

        if (index < 0) {
            return false;
        } else {
            ApplicationState appState = (ApplicationState) getActivity().getApplicationContext();
            appState.getFrameInstance().setDraggedPlaceholder(index);
            appState.getFrameInstance().setSelectedPlaceholder(-1);

            if (callbacks != null)
                callbacks.onSelectionCleared();

            frameView.invalidate();

            return true;
        }
    }

    /**
     * Dropping onto a negative index or back onto the dragged placeholder only ends the drag. This
     * path needs getDraggedPlaceholder to return the placeholder stored by onPlaceholderDragged.
     */
    @Override
    public void onPlaceholderDropped(int index) {
        Log.d("PPP-FrameEditFragment", "Drop placeholder: " + index);

        ApplicationState appState = (ApplicationState) getActivity().getApplicationContext();
        if (index >= 0
                && appState.getFrameInstance().getDraggedPlaceholder().getIndex() != index) {

            PPPPlaceholderInstance draggingPH = appState.getFrameInstance().getDraggedPlaceholder();
            PPPPlaceholderInstance droppingPH = appState.getFrameInstance().getPlaceholder(index);

            // The z-indexes are swapped before the media. If placeholder 1 holds A at z 3 and
            // placeholder 2 holds B at z 0, A gets z 0 and B gets z 3, then 2 takes A and 1 takes
            // B. Each slot keeps its z-index while the media trade places.
            int droppingZIndex = droppingPH.getMedia().getDisplayInfo().getZIndex();
            int draggingZIndex = draggingPH.getMedia().getDisplayInfo().getZIndex();

            droppingPH.getMedia().getDisplayInfo().setZIndex(draggingZIndex);
            draggingPH.getMedia().getDisplayInfo().setZIndex(droppingZIndex);

            // Swap the media of the two placeholders.
            PlaceholderMedia tmpMedia = droppingPH.getMedia();
            droppingPH.setMedia(draggingPH.getMedia());
            draggingPH.setMedia(tmpMedia);

            // The media cache is emptied and reloaded because the media has moved between
            // placeholders.
            appState.getMediaCache().clear();
            appState.getMediaCache().reload(getActivity());

            // Ending the drag also clears the selection, and the activity is told through
            // onSelectionCleared.
            appState.getFrameInstance().setDraggedPlaceholder(-1);
            appState.getFrameInstance().setSelectedPlaceholder(-1);

            if (callbacks != null)
                callbacks.onSelectionCleared();
            frameView.invalidate();
        } else {
            appState.getFrameInstance().setDraggedPlaceholder(-1);
        }
    }

    @Override
    public void onFrameEdited() {
        if (callbacks != null)
            callbacks.onFrameEdited();
    }


    /**
     * Unlike onPlaceholderSelected with -1, this does not notify the activity. It checks frameView
     * for null because that field is null once the view is destroyed.
     */
    public void clearSelection() {
        selectedPlaceholder = -1;
        ((ApplicationState) getActivity().getApplicationContext()).getFrameInstance().setSelectedPlaceholder(selectedPlaceholder);

        if (frameView != null)
            frameView.invalidate();
    }

    /**
     * Fails fast with ClassCastException when the host activity does not implement Callbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof FrameEditFragment.Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }


        callbacks = (FrameEditFragment.Callbacks) activity;
    }


    /**
     * Unhooks the listener so the view cannot call into a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (frameView != null) frameView.setFrameEventsListener(null);
        callbacks = defaultCallbacks;

        frameView = null;
    }


    /**
     * Drops the view and its listener so the fragment keeps no reference to the destroyed view
     * hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (frameView != null) frameView.setFrameEventsListener(null);
        frameView = null;
        mediaScanner = null;
    }


    /**
     * Events sent to the host activity: a tap gives onPlaceholderClicked, a selection gives
     * onPlaceholderSelected, and a deselection, drag start or completed swap gives
     * onSelectionCleared. onFrameEdited is passed on from the view.
     */
    public interface Callbacks {
        public void onPlaceholderClicked();

        public void onPlaceholderSelected();

        public void onFrameEdited();


        public void onSelectionCleared();
    }



}
