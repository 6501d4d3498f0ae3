/*
 * Turns TrimVideo frame counts into 0–90 progress and stores each real count on the manager for
 * doTrimN's frame-rate calculation.
 */
package com.cyrotro.picplaypost.manager;

import com.cyrotro.picplaypost.RenderScript.TrimVideo;

import rx.subjects.PublishSubject;

class TrimProgressListener implements TrimVideo.ProgressListener {

    final ImportManager manager;
    final PublishSubject progressStream;
    final int totalFrames;

    TrimProgressListener(ImportManager manager, final PublishSubject<Integer> progressStream, int totalFrames) {
        this.manager = manager;
        this.progressStream = progressStream;
        this.totalFrames = totalFrames;
    }

    @Override
    public void onProgressChanged(int extractedFrames) {

        // A report of -2 pushes 90 and returns before the store below, so mExtractedFrames keeps
        // the last real count.
        if(extractedFrames == -2) {
            progressStream.onNext(90);
            return;
        }

        // 50 of 100 expected frames gives 0.5 × 90 = 45, and more frames than expected are capped
        // at 90.
        int progress = (int) (((float)extractedFrames/totalFrames) * 90);
        progress = progress < 90 ? progress : 90;
        progressStream.onNext(progress);

        manager.mExtractedFrames = extractedFrames;
    }
}
