package com.pelrelio.parent.advanced;

import app.sync.SyncUtils;
import app.ui.ConfirmListener;

/**
 * First confirmation of unlinking the parent named by title. On confirm the unlink runs only once
 * online.
 */
class UnlinkConfirm implements ConfirmListener {
    final OtherParentActivity activity;
    final String title;

    UnlinkConfirm(OtherParentActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        SyncUtils.runIfOnline(activity, new UnlinkDoubleConfirm(this));
    }
}
