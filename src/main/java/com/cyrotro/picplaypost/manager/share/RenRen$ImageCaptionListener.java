package com.cyrotro.picplaypost.manager.share;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

import rx.functions.Actions;

/**
 * OK button of the image caption dialog: hands the caption and the picture to the RenRen SDK.
 */
class RenRen$ImageCaptionListener implements DialogInterface.OnClickListener {
    final RenRen renRen;
    final EditText text;
    final File fileToShare;

    RenRen$ImageCaptionListener(RenRen renRen, EditText text, File fileToShare) {
        this.renRen = renRen;
        this.text = text;
        this.fileToShare = fileToShare;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        renRen.renRenSDKApi.onPresentShareImageUICompleted(text.getText().toString(), fileToShare, new RenRen$ImageCaptionListener$SharedAction(this), Actions.empty());
    }
}
