package com.pelrelio.parent.advanced;

import java.util.ArrayList;

import app.sync.DeviceApi;

import com.pelrelio.sync.ParentData;

class SyncResult implements DeviceApi.ListCallback {
    final ParentSyncCallback syncCallback;

    SyncResult(ParentSyncCallback syncCallback) {
        this.syncCallback = syncCallback;
    }

    @Override
    public void onLoaded(ArrayList<ParentData> plist) {
        try {
            syncCallback.activity.refreshLayout.setRefreshing(false);
            // An empty list means no parents remain for this device, so the screen closes.
            if (plist.size() == 0) {
                syncCallback.activity.finish();
            } else {
                syncCallback.activity.reloadParents();
                // A user who is no longer admin after the reload is sent away from this screen.
                if (!syncCallback.activity.isAdmin) {
                    syncCallback.activity.finish();
                }
            }
        } catch (Exception e) {
        }
        try {
            // The wait dialog closes after every loaded result, including when the screen is
            // finishing.
            syncCallback.activity.waitDialog.dismiss(true);
        } catch (Exception e2) {
        }
    }

    @Override
    public void onFailure() {
        try {
            syncCallback.activity.waitDialog.dismiss(true);
            syncCallback.activity.refreshLayout.setRefreshing(false);
            // A failed sync closes the screen rather than leave a stale list showing.
            syncCallback.activity.finish();
        } catch (Exception e) {
        }
    }
}
