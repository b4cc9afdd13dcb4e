package com.pelrelio.parent.advanced;

import app.sync.DeviceApi;
import app.sync.LoginCallback;
import app.sync.PhoneList;

/**
 * Runs the server parent sync once online. When skipped, it stops both the pull-to-refresh spinner
 * and the wait dialog.
 */
class ParentSyncCallback implements LoginCallback {
    final OtherParentActivity activity;

    ParentSyncCallback(OtherParentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isSkipped() {
        activity.refreshLayout.setRefreshing(false);
        activity.waitDialog.dismiss(true);
        return false;
    }

    @Override
    public void execute() {
        activity.waitDialog.show();
        DeviceApi.ListCallback isync = new SyncResult(this);
        DeviceApi.listParents(activity, PhoneList.SELECTED, isync);
    }
}
