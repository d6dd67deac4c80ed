/*
 * Handles the result of the install referrer connection opened by
 * InstallReferrerHelper.fetchInstallReferrer. On OK it reads the details, saves them and reports
 * success. It reports failure instead when the details are null or reading throws, and it ends the
 * connection either way. Unavailable or unsupported service responses are only logged, and other
 * codes are ignored.
 */
package com.talmetec.lifecycle;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

final class InstallReferrerListener implements InstallReferrerStateListener {
    final InstallReferrerClient installReferrerClient;
    final Context context;

    InstallReferrerListener(InstallReferrerClient client, Context context) {
        this.installReferrerClient = client;
        this.context = context;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    // getInstallReferrer can throw, for example a RemoteException, which goes to
                    // the catch below and is reported with its message.
                    ReferrerDetails referrerDetails = this.installReferrerClient.getInstallReferrer();
                    if (referrerDetails != null) {
                        InstallReferrerHelper.saveReferrerDetails(this.context, referrerDetails);
                        InstallReferrerHelper.reportReferrerSuccess(this.context, referrerDetails.getInstallReferrer());
                        Log.d("InstallReferrer", "referrerDetails installReferrer:" + referrerDetails.getInstallReferrer() + " referrerClickTimestampSeconds:" + referrerDetails.getReferrerClickTimestampSeconds() + " installBeginTimestampSeconds:" + referrerDetails.getInstallBeginTimestampSeconds());
                    } else {
                        InstallReferrerHelper.reportReferrerFailure(this.context, "empty");
                    }
                    // The connection ends after this single read, because the referrer is now
                    // saved or the failure reported.
                    this.installReferrerClient.endConnection();
                    return;
                } catch (Exception e) {
                    InstallReferrerHelper.reportReferrerFailure(this.context, e.getMessage());
                    Log.w("InstallReferrer", e);
                    this.installReferrerClient.endConnection();
                    return;
                }
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                try {
                    // Nothing is saved, so a later fetchInstallReferrer call queries again;
                    // endConnection is not called on this path.
                    Log.d("InstallReferrer", "onInstallReferrerSetupFinished SERVICE_UNAVAILABLE");
                    return;
                } catch (Exception e) {
                    InstallReferrerHelper.reportReferrerFailure(this.context, e.getMessage());
                    Log.w("InstallReferrer", e);
                    return;
                }
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                try {
                    // As with an unavailable service, nothing is saved and no failure event is
                    // sent.
                    Log.d("InstallReferrer", "onInstallReferrerSetupFinished FEATURE_NOT_SUPPORTED");
                    return;
                } catch (Exception e) {
                    InstallReferrerHelper.reportReferrerFailure(this.context, e.getMessage());
                    Log.w("InstallReferrer", e);
                    return;
                }
            // Other response codes, such as DEVELOPER_ERROR, are ignored without a report.
            default:
                return;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
