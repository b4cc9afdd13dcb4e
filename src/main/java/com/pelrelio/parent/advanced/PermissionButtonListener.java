package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.view.View;

import app.ui.ActionCallback;
import app.ui.PinDialog;

import com.pelrelio.familychat.model.ParentAction;

/**
 * OK button of the permission dialog. A read-only dialog simply closes. Otherwise nothing is saved
 * until the PIN dialog finishes, and the permission dialog stays open meanwhile.
 */
class PermissionButtonListener implements View.OnClickListener {
    final OtherParentActivity activity;
    final boolean readOnly;
    final Dialog dialog;
    final boolean requestLink;
    final ParentAction action;

    PermissionButtonListener(OtherParentActivity activity, boolean readOnly, Dialog dialog, boolean requestLink, ParentAction action) {
        this.activity = activity;
        this.readOnly = readOnly;
        this.dialog = dialog;
        this.requestLink = requestLink;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (readOnly) {
            activity.showingPermiss = false;
            dialog.dismiss();
        } else {
            ActionCallback dialogCallback = new PermissionDialogCallback(this);
            PinDialog pdialog = new PinDialog(activity);
            pdialog.requestPin(0, dialogCallback);
        }
    }
}
