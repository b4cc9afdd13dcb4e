package com.pelrelio.parent.advanced;

import app.sync.LoginCallback;

/**
 * A new link request saves the bits directly. An existing parent goes through
 * confirmAndSetPermissions, which may ask first. The bits are read now, after the PIN step, not
 * when OK was pressed.
 */
class PermissionSaveFlow implements LoginCallback {
    final PermissionDialogCallback dialogCallback;

    PermissionSaveFlow(PermissionDialogCallback dialogCallback) {
        this.dialogCallback = dialogCallback;
    }

    @Override
    public boolean isSkipped() {
        return false;
    }

    @Override
    public void execute() {
        if (dialogCallback.buttonListener.requestLink) {
            dialogCallback.buttonListener.activity.waitDialog.show();
            dialogCallback.buttonListener.activity.savePermissions(
                dialogCallback.buttonListener.action,
                dialogCallback.buttonListener.activity.permissions,
                new PermissionApplyResult(this)
            );
        } else {
            dialogCallback.buttonListener.activity.confirmAndSetPermissions(
                dialogCallback.buttonListener.action,
                dialogCallback.buttonListener.activity.permissions,
                new PermissionDenyResult(this)
            );
        }
    }
}
