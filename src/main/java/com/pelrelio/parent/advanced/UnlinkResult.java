package com.pelrelio.parent.advanced;

import app.sync.DeviceApi;

/**
 * Success refreshes the list, whose sync also closes the wait dialog. Failure only closes it.
 */
class UnlinkResult implements DeviceApi.ActionCallback {
    final UnlinkDoubleConfirm doubleConfirm;

    UnlinkResult(UnlinkDoubleConfirm doubleConfirm) {
        this.doubleConfirm = doubleConfirm;
    }

    @Override
    public void onSuccess() {
        doubleConfirm.confirm.activity.onRefresh();
    }

    @Override
    public void onFailure() {
        doubleConfirm.confirm.activity.waitDialog.dismiss(true);
    }
}
