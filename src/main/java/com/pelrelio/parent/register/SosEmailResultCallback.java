/*
 * Handles the result of the PIN recovery request that SosEmailTask starts. It reaches the
 * activity, its flow state and the sosMode flag through that task.
 */
package com.pelrelio.parent.register;

import android.widget.Toast;

import com.pelrelio.genio.R;

import app.sync.DeviceApi;

class SosEmailResultCallback implements DeviceApi.ActionCallback {
    final SosEmailTask task;

    SosEmailResultCallback(SosEmailTask t) {
        this.task = t;
    }

    @Override
    public void onFailure() {
        // On failure the SOS dialog opens again in the same mode, so the user can retry.
        task.owner.hideLoading();
        task.owner.showSosDialog(task.sosMode);
    }

    @Override
    public void onSuccess() {
        // In SOS mode the flow moves to operation 11, which shows the mail-sent control. Otherwise
        // a toast confirms the send and page 7 is shown.
        if (task.sosMode) {
            task.owner.hideLoading();
            task.owner.flow.operation = 11;
            task.owner.refreshPageState();
        } else {
            Toast.makeText(
                    task.owner,
                    task.owner.getString(R.string.enviomail),
                    Toast.LENGTH_LONG
            ).show();
            task.owner.hideLoading();
            task.owner.flow.operation = 0;
            task.owner.goToPage(7);
            task.owner.hidePageControls();
        }
    }
}
