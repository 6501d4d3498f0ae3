package com.cyrotro.picplaypost.imagerender;

/**
 * Told how far a render has got, from 0 to 100.
 */
public interface ImageRendererListener {
	void onProgressChanged(int progress);
}
