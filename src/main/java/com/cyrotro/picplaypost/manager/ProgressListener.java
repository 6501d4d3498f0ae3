package com.cyrotro.picplaypost.manager;

/**
 * Progress of a trim that writes a video: the time written so far, its end, or its failure.
 */
public interface ProgressListener {
    void onProgressChanged(long writtenDurationMs);

    void onProgressFinished();

    void onProgressError(Exception e);
}
