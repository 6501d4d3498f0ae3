package com.cyrotro.picplaypost.manager.share;

import android.content.DialogInterface;
import android.widget.EditText;

import rx.functions.Actions;

/**
 * OK button of the video caption dialog: hands the caption and the video to the RenRen SDK.
 */
class RenRen$11 implements DialogInterface.OnClickListener {
    final RenRen renRen;
    final EditText text;
    final String fileToShare;

    RenRen$11(RenRen renRen, EditText text, String fileToShare) {
        this.renRen = renRen;
        this.text = text;
        this.fileToShare = fileToShare;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        renRen.renRenSDKApi.onPresentShareVideoUICompleted(text.getText().toString(), fileToShare, new RenRen$11$1(this), Actions.empty());
    }
}
