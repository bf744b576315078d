// Stand-in for the store's billing client: a plain in-memory store, no real payments.
// Flows end unpaid (code 1) unless a test's own call to nextFlow says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    // the store's setting: product id -> formatted price
    private static final Map<String, String> listing = new LinkedHashMap<>();
    // paid purchases not yet consumed, by token
    private static final Map<String, Purchase> held = new LinkedHashMap<>();
    private static int nextCode = 1;
    private static int nextState = 0;
    private static int orders = 0;

    private final PurchasesUpdatedListener updatedListener;

    private BillingClient(PurchasesUpdatedListener updatedListener) {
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

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener and without enablePendingPurchases; the library's build throws
         * in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Answers at once on the caller's thread and never reports a disconnect; the library
        // answers later, on the main thread.
        listener.onBillingSetupFinished(new BillingResult(0));
    }

    // product details for each queried id that the store lists
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> products = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                if (listing.containsKey(product.id)) {
                    products.add(new ProductDetails(product.id, listing.get(product.id)));
                }
            }
        }
        listener.onProductDetailsResponse(new BillingResult(0), products);
    }

    // the purchase flow; it ends as nextFlow set, then the default applies again
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            code = nextCode;
            if (code == 0) {
                orders++;
                Purchase purchase = new Purchase("GPA.0000-" + orders, params.products.get(0).productDetails.getProductId(), nextState, "token-" + orders);
                purchases = new ArrayList<>();
                purchases.add(purchase);
                if (nextState == 1) {
                    held.put(purchase.getPurchaseToken(), purchase);
                }
            }
            nextCode = 1;
            nextState = 0;
        }
        // The outcome reaches the listener before launchBillingFlow returns, and the return is
        // always 0 whatever the code. The library reports the outcome only after the user finishes
        // the flow.
        updatedListener.onPurchasesUpdated(new BillingResult(code), purchases);
        return new BillingResult(0);
    }

    // paid purchases not yet consumed
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(held.values());
        }
        listener.onQueryPurchasesResponse(new BillingResult(0), purchases);
    }

    // consumes the purchase with that token
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = held.remove(params.purchaseToken) != null;
        }
        listener.onConsumeResponse(new BillingResult(consumed ? 0 : 8), params.purchaseToken);
    }
}
