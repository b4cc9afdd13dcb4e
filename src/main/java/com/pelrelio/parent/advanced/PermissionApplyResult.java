package com.pelrelio.parent.advanced;

import app.chat.ChatNotifier;
import app.common.SettingsStore;
import app.sync.LoginCallback;

class PermissionApplyResult implements LoginCallback {
    final PermissionSaveFlow saveFlow;

    PermissionApplyResult(PermissionSaveFlow saveFlow) {
        this.saveFlow = saveFlow;
    }

    /**
     * Failure only closes the wait dialog. The request stays stored and the permission dialog
     * stays open for another try.
     */
    @Override
    public boolean isSkipped() {
        saveFlow.dialogCallback.buttonListener.activity.waitDialog.dismiss(true);
        return false;
    }

    /**
     * Clears the stored request and its notification so the poller does not reopen an accepted
     * link.
     */
    @Override
    public void execute() {
        saveFlow.dialogCallback.buttonListener.activity.syncParents();
        saveFlow.dialogCallback.buttonListener.activity.showingPermiss = false;
        SettingsStore.getInstance(saveFlow.dialogCallback.buttonListener.activity).setPlinkPending("");
        ChatNotifier nm = ChatNotifier.getActiveInstance(saveFlow.dialogCallback.buttonListener.activity);
        nm.cancelNotification(-10000);
        saveFlow.dialogCallback.buttonListener.dialog.dismiss();
    }
}
