// Stand-in for the Install Referrer client's listener (see InstallReferrerClient).
package com.android.installreferrer.api;

/**
 * Lacks onInstallReferrerServiceDisconnected.
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);
}
