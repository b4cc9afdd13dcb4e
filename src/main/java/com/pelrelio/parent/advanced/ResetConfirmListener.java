/*
 * Yes-button handler of showUnlinkConfirm. It keeps the activity, the dialog, the delete-user flag
 * and the checkbox, which ResetConfirmAction reads.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import app.sync.SyncUtils;

class ResetConfirmListener implements View.OnClickListener {
    final AdvancedChildActivity activity;
    final Dialog dialog;
    final boolean showDeleteUser;
    final CheckBox deleteUserBox;

    ResetConfirmListener(AdvancedChildActivity activity, Dialog dialog, boolean showDeleteUser, CheckBox deleteUserBox) {
        this.activity = activity;
        this.dialog = dialog;
        this.showDeleteUser = showDeleteUser;
        this.deleteUserBox = deleteUserBox;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the online check, so it is gone whether or not the unlink runs.
        dialog.dismiss();
        SyncUtils.runIfOnline(activity, new ResetConfirmAction(this));
    }
}
