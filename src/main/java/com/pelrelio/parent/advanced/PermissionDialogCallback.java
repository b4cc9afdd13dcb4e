package com.pelrelio.parent.advanced;

import app.sync.LoginCallback;
import app.sync.SyncUtils;
import app.ui.ActionCallback;

/**
 * Saving starts only from onDismiss. Cancel, confirm and messages from the PIN dialog leave the
 * permission dialog open and unchanged.
 */
class PermissionDialogCallback implements ActionCallback {
    final PermissionButtonListener buttonListener;

    PermissionDialogCallback(PermissionButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public void onDismiss() {
        LoginCallback c = new PermissionSaveFlow(this);
        SyncUtils.runIfOnline(buttonListener.activity, c);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onMessage(String message) {
    }
}
