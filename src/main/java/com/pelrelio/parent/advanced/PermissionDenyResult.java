package com.pelrelio.parent.advanced;

import app.sync.LoginCallback;

/**
 * Result of editing an existing parent. A cancel or failure leaves the dialog open, and success
 * resyncs and closes it.
 */
class PermissionDenyResult implements LoginCallback {
    final PermissionSaveFlow saveFlow;

    PermissionDenyResult(PermissionSaveFlow saveFlow) {
        this.saveFlow = saveFlow;
    }

    @Override
    public boolean isSkipped() {
        return false;
    }

    @Override
    public void execute() {
        saveFlow.dialogCallback.buttonListener.activity.syncParents();
        saveFlow.dialogCallback.buttonListener.activity.showingPermiss = false;
        saveFlow.dialogCallback.buttonListener.dialog.dismiss();
    }
}
