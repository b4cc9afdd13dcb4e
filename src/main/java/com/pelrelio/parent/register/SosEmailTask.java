/*
 * Holds one PIN recovery request for SplashPhoneKid.sendSos. It runs through SyncUtils.runIfOnline
 * and passes the result to SosEmailResultCallback.
 */
package com.pelrelio.parent.register;

import app.sync.DeviceApi;
import app.sync.LoginCallback;

class SosEmailTask implements LoginCallback {
    final SplashPhoneKid owner;
    final String email;
    final boolean sosMode;

    SosEmailTask(SplashPhoneKid kid, String email, boolean sosMode) {
        this.owner = kid;
        this.email = email;
        this.sosMode = sosMode;
    }

    @Override
    public boolean isSkipped() {
        // Hides the loading indicator that sendSos showed, then returns false.
        owner.hideLoading();
        return false;
    }

    @Override
    public void execute() {
        DeviceApi.recoverPin(
                owner,
                email,
                new SosEmailResultCallback(this)
        );
    }
}
