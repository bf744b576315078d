// Stand-in for the store's billing result: its response code (0 ok, 1 user cancelled, 7 already owned).
package com.android.billingclient.api;

public class BillingResult {
    /**
     * Holds only the code; the library's result also carries a debug message.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
