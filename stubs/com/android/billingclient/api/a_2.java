// Stand-in for the store's billing client: a plain in-memory store, no real payments.
// Flows end unpaid (code 1) unless a test's own call to nextFlow says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import j.b_2;
import j.h_2;
import j.i_2;

public class a_2 {

    // the store's setting: product id -> formatted price
    private static final Map<String, String> listing = new LinkedHashMap<>();
    // paid purchases not yet consumed, by token
    private static final Map<String, Purchase> held = new LinkedHashMap<>();
    private static int nextCode = 1;
    private static int nextState = 0;
    private static int orders = 0;

    private final i_2 updatedListener;

    private a_2(i_2 updatedListener) {
        this.updatedListener = updatedListener;
    }

    // lists a product in the store
    public static synchronized void list(String productId, String price) {
        listing.put(productId, price);
    }

    // sets how the next purchase flow ends: code 0 with state 1 (paid) or 2 (pending), or another code
    public static synchronized void nextFlow(int code, int state) {
        nextCode = code;
        nextState = state;
    }

    public static Builder c(Context context) {
        return new Builder();
    }

    public static class Builder {
        private i_2 listener;

        public Builder c(i_2 listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        public a_2 a() {
            return new a_2(listener);
        }
    }

    // connects
    public void f(b_2 listener) {
        listener.a(new d_2(0));
    }

    // product details for each queried id that the store lists
    public void d(f_2 params, j.f_2 listener) {
        List<e_2> products = new ArrayList<>();
        synchronized (a_2.class) {
            for (f_2.b_2 product : params.products) {
                if (listing.containsKey(product.id)) {
                    products.add(new e_2(product.id, listing.get(product.id)));
                }
            }
        }
        listener.a(new d_2(0), products);
    }

    // the purchase flow; it ends as nextFlow set, then the default applies again
    public d_2 b(Activity activity, c_2 params) {
        int code;
        List<Purchase> purchases = null;
        synchronized (a_2.class) {
            code = nextCode;
            if (code == 0) {
                orders++;
                Purchase purchase = new Purchase("GPA.0000-" + orders, params.products.get(0).product.b(), nextState, "token-" + orders);
                purchases = new ArrayList<>();
                purchases.add(purchase);
                if (nextState == 1) {
                    held.put(purchase.e(), purchase);
                }
            }
            nextCode = 1;
            nextState = 0;
        }
        updatedListener.a(new d_2(code), purchases);
        return new d_2(0);
    }

    // paid purchases not yet consumed
    public void e(j.j_2 params, h_2 listener) {
        List<Purchase> purchases;
        synchronized (a_2.class) {
            purchases = new ArrayList<>(held.values());
        }
        listener.a(new d_2(0), purchases);
    }

    // consumes the purchase with that token
    public void a(j.c_2 params, j.d_2 listener) {
        boolean consumed;
        synchronized (a_2.class) {
            consumed = held.remove(params.token) != null;
        }
        listener.a(new d_2(consumed ? 0 : 8), params.token);
    }
}
