package com.cyrotro.picplaypost.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.cyrotro.picplaypost.adapters.FrameAdapter;
import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.FrameUtils;

import java.util.List;

/**
 * Start screen: the aspect ratios to choose from and the grid of frame layouts.
 */
public class MainActivity extends PPPBaseActivity {

	private static final int[] ASPECT_RATIO_LABELS = {R.string.button_aspectratio1, R.string.button_aspectratio2,
			R.string.button_aspectratio3, R.string.button_aspectratio4, R.string.button_aspectratio5,
			R.string.button_aspectratio6};

	private ApplicationState appState;
	private ViewGroup aspectRatios;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appState = (ApplicationState) getApplicationContext();

		aspectRatios = (ViewGroup) findViewById(R.id.aspect_ratios);
		for (int label : ASPECT_RATIO_LABELS) {
			Button button = new Button(this);
			button.setText(label);
			button.setBackgroundResource(R.drawable.selector_aspect_ratio);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AspectRatio aspectRatio = FrameUtils.getAspectRatioByLabel(getApplicationContext(), ((Button) v).getText().toString());
					appState.setCurrentAspectRatio(aspectRatio);
					showAspectRatio();
				}
			});
			aspectRatios.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		showAspectRatio();

		List<PPPFrame> frames = appState.getFrames();
		((GridView) findViewById(R.id.frame_grid)).setAdapter(new FrameAdapter(frames, 0, frames.size(), appState));
	}

	/**
	 * Marks the button of the current aspect ratio as selected.
	 */
	private void showAspectRatio() {
		AspectRatio current = appState.getCurrentAspectRatio();
		for (int i = 0; i < aspectRatios.getChildCount(); i++) {
			aspectRatios.getChildAt(i).setSelected(current != null && current.getId() == i);
		}
	}
}
