// Stand-in for the store's purchase: a() order id, c() product ids, d() state (1 purchased, 2 pending), e() token.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String orderId;
    private final String productId;
    private final int state;
    private final String token;

    Purchase(String orderId, String productId, int state, String token) {
        this.orderId = orderId;
        this.productId = productId;
        this.state = state;
        this.token = token;
    }

    public String a() {
        return orderId;
    }

    public List<String> c() {
        return Collections.singletonList(productId);
    }

    public int d() {
        return state;
    }

    public String e() {
        return token;
    }
}
