/*
 * Shows a window of a shared frame list in a list or grid view, where adapter position p maps to
 * list index offset + p. Each cell is a FrameModelView sized to the model_size dimension and
 * flagged when its index equals the app state's current frame index. Clicking a cell works only
 * once an aspect ratio is chosen. It then records that index as the current frame and selected
 * model, refreshes the cells and opens FrameEditActivity with a slide animation.
 */
package com.cyrotro.picplaypost.adapters;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.controls.FrameModelView;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.util.List;

public class FrameAdapter extends BaseAdapter {

	private List<PPPFrame> frames;
	/**
	 * Offset is the frames index of this adapter's first item, and count is how many items it
	 * reports; neither is checked against the size of frames.
	 */
	private int offset;
	private int count;
	
	ApplicationState appState;
	
	
	public FrameAdapter(List<PPPFrame> frames, int offset, int count, ApplicationState appState){
		this.frames = frames;
		this.offset = offset;
		this.count = count;
		this.appState = appState;
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// With offset 4, position 1 returns frames.get(5); the item id below uses the same sum.
		return frames.get(offset + position);
	}

	@Override
	public long getItemId(int position) {
		return offset + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		
		FrameModelView frameModelView;
		
		// From here on, position is an absolute frames index, so the id, tag, current-frame test
		// and click handler all agree with appState's index.
		position = offset + position;
		int currentPosition = appState.getCurrentFrameIndex();
				
		// Only new views get the square layout params; recycled views keep the ones set when they
		// were created.
		if(convertView == null) {
			// if it's not recycled, initialize some attributes
			frameModelView = new FrameModelView(context, position == currentPosition);
			
			int modelSize = context.getResources().getDimensionPixelSize(R.dimen.model_size);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(modelSize, modelSize);
			frameModelView.setLayoutParams(params);
		} 
		else {
			frameModelView = (FrameModelView) convertView;
		}

		frameModelView.setId(position);
		// A recycled view may have been the current frame for another index, so the flag is set on
		// every bind.
		frameModelView.setCurrentFrame(position == currentPosition);
		frameModelView.setFrame(frames.get(position));
		// The tag carries the absolute index to the click handler, because recycling can rebind
		// this view to another frame later.
		frameModelView.setTag(position);
		
		
		if(position == currentPosition){
			// The parent's tag becomes TRUE whenever the current frame is bound here; nothing in
			// this adapter sets it back.
			parent.setTag(Boolean.TRUE);
		}
		
		frameModelView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Context ctx = v.getContext();
				
				int position = (Integer)v.getTag();
				
				// With no aspect ratio set, the click is ignored.
				if(appState.getCurrentAspectRatio() != null){
					appState.setCurrentFrameIndex(position);
					appState.setSelectedModel(position);
					// Rebinding the visible cells moves the current-frame highlight to the clicked
					// cell.
					notifyDataSetChanged();
					
		            Bundle options = ActivityOptions.makeCustomAnimation(ctx, R.anim.slide_from_right, R.anim.slide_to_left).toBundle();
		            MixPanelManager.getInstance(context).trackFrameSelected(context);
		            Intent intent = new Intent(ctx, FrameEditActivity.class);
					// REORDER_TO_FRONT brings an existing FrameEditActivity in the task to the
					// front instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					ctx.startActivity(intent, options);					
				}
			}
			
		});
		
		return frameModelView;
		
	}

}
