// Stand-in for the store's billing result: b() is its code (0 ok, 1 user cancelled, 7 already owned).
package com.android.billingclient.api;

public class d_2 {
    private final int code;

    d_2(int code) {
        this.code = code;
    }

    public int b() {
        return code;
    }
}
