package com.pelrelio.parent.advanced;

import app.chat.ChatNotifier;
import app.sync.AuthManager;
import app.sync.DeviceApi;

import app.common.SettingsStore;

/**
 * Result of the unlink started by ResetConfirmAction. A failure, or success on a phone that was not
 * the parent's last, ends with syncData, which rebuilds the options or closes the screen; unlinking
 * the last phone signs the parent out, which ends the session and opens the launcher.
 */
class ResetResultCallback implements DeviceApi.ActionCallback {
    final ResetConfirmAction action;
    final SettingsStore settings;

    ResetResultCallback(ResetConfirmAction action, SettingsStore settings) {
        this.action = action;
        this.settings = settings;
    }

    @Override
    public void onFailure() {
        // Clears the flag set in ResetConfirmAction.onSuccess, since the unlink did not happen.
        settings.setUnlinkLastStarted(false);
        action.listener.activity.syncData();
    }

    @Override
    public void onSuccess() {
        try {
            // There may be no active notifications manager; in that case clearing is skipped.
            ChatNotifier manager = ChatNotifier.getActiveInstance(action.listener.activity);
            if (manager != null) {
                manager.clearNotifications();
            }
        } catch (Exception e) {
        }
        if (settings.isUnlinkLastStarted()) {
            settings.setUnlinkLastStarted(false);
            AuthManager.signOut();
            return;
        }
        action.listener.activity.syncData();
    }
}
