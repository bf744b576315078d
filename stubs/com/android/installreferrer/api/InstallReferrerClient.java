// Stand-in for the Play Store's Install Referrer client: there is no Play Store here, so it holds no referrer
// and answers SERVICE_UNAVAILABLE, unless a test's own call to setInstallReferrer gives it one. It answers at once.
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {

    public interface InstallReferrerResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    // the referrer that the store recorded for this install, if any
    private static String installReferrer;

    public static synchronized void setInstallReferrer(String referrer) {
        installReferrer = referrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private ReferrerDetails details;

    public void startConnection(InstallReferrerStateListener listener) {
        synchronized (InstallReferrerClient.class) {
            details = installReferrer == null ? null : new ReferrerDetails(installReferrer);
        }
        listener.onInstallReferrerSetupFinished(details == null
                ? InstallReferrerResponse.SERVICE_UNAVAILABLE : InstallReferrerResponse.OK);
    }

    public ReferrerDetails getInstallReferrer() {
        // Gives null before startConnection or after endConnection, where the real client throws
        // IllegalStateException.
        return details;
    }

    public void endConnection() {
        details = null;
    }
}
