package com.pelrelio.parent.advanced;

import app.sync.DeviceApi;
import app.sync.LoginCallback;
import app.sync.PhoneList;

/**
 * Sends the unlink for the confirmed parent to the selected device. The wait dialog shows until
 * UnlinkResult reports.
 */
class UnlinkDoubleConfirm implements LoginCallback {
    final UnlinkConfirm confirm;

    UnlinkDoubleConfirm(UnlinkConfirm confirm) {
        this.confirm = confirm;
    }

    @Override
    public boolean isSkipped() {
        return false;
    }

    @Override
    public void execute() {
        confirm.activity.waitDialog.show();
        DeviceApi.ActionCallback isaved = new UnlinkResult(this);
        DeviceApi.unlinkDevice(confirm.activity, PhoneList.SELECTED, false, confirm.title, false, false, isaved);
    }
}
