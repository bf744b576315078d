// Stand-in for the store's purchase: its order id, product ids, state (1 purchased, 2 pending) and token.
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

    public String getOrderId() {
        return orderId;
    }

    /**
     * Always one product here; a library purchase can list several.
     */
    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return state;
    }

    public String getPurchaseToken() {
        return token;
    }
}
