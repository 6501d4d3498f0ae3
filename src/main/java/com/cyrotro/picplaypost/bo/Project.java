package com.cyrotro.picplaypost.bo;

/**
 * The work on one placeholder: whether an import is running, and the handler that stores the
 * imported media.
 */
public class Project {
	private boolean busy;
	private MediaHandler mediaHandler;

	public Project(PPPPlaceholderInstance placeholder) {
		this.mediaHandler = new MediaHandler(placeholder);
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public MediaHandler getMediaHandler() {
		return mediaHandler;
	}
}
