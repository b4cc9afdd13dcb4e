/*
 * Runs once ResetConfirmListener's online check passes. It shows the activity's progress overlay,
 * decides whether to delete the user, and starts DeviceApi.unlinkDevice for the selected phone
 * with a ResetResultCallback that holds this action and the settings store.
 */
package com.pelrelio.parent.advanced;

import app.sync.DeviceApi;
import app.sync.LoginCallback;
import app.sync.PhoneList;

import app.common.SettingsStore;

class ResetConfirmAction implements LoginCallback {
    final ResetConfirmListener listener;

    ResetConfirmAction(ResetConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSkipped() {
        return false;
    }

    @Override
    public void execute() {
        boolean delete;
        listener.activity.progressController.show();
        ResetConfirmListener ls = listener;
        // The user is deleted only if the checkbox row was shown and its box is ticked.
        delete = (ls.showDeleteUser && ls.deleteUserBox.isChecked());
        SettingsStore data = SettingsStore.getInstance(ls.activity);
        // Recorded before the request starts (true when this is the parent's last phone).
        // ResetResultCallback reads and clears it.
        data.setUnlinkLastStarted(ls.showDeleteUser);
        DeviceApi.unlinkDevice(listener.activity,
                PhoneList.SELECTED, false, "", false, delete, new ResetResultCallback(this, data));
    }
}
