package com.cyrotro.picplaypost.manager.share;

import android.content.DialogInterface;
import android.widget.EditText;

import rx.functions.Actions;

/**
 * OK button of the video caption dialog: hands the caption and the video to the RenRen SDK.
 */
class RenRen$VideoCaptionListener implements DialogInterface.OnClickListener {
    final RenRen renRen;
    final EditText text;
    final String fileToShare;

    RenRen$VideoCaptionListener(RenRen renRen, EditText text, String fileToShare) {
        this.renRen = renRen;
        this.text = text;
        this.fileToShare = fileToShare;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        renRen.renRenSDKApi.onPresentShareVideoUICompleted(text.getText().toString(), fileToShare, new RenRen$VideoCaptionListener$SharedAction(this), Actions.empty());
    }
}
