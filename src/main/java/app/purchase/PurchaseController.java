/*
 * Wraps the Play Billing client so game code can look up in-app products, start a purchase, list
 * owned purchases and consume them, all keyed by a ProductId enum whose ordinals index a table of
 * store product IDs. Each public entry point checks the shared connected flag, which only the
 * billing state listener sets; if it is unset, a connection is started and polled on the main
 * looper, and the work then goes ahead or reports failure. Purchase results come back
 * asynchronously through the updates listener given to the builder, which forwards them to the
 * PurchaseListener saved by the latest startPurchase call. All product detail queries share one
 * response handler that routes by result count.
 */
package app.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance per activity; the activity is needed both to build the client and to show the
 * purchase screen.
 */
public class PurchaseController {

    // main activity
    private Activity activity = null;

    // billing client variables
    private BillingClient billingClient = null;

    /**
     * Receives true only when the billing result code is 0 (OK).
     */
    public interface ConsumeCallback {
        void onConsumed(Boolean consume_success);
    }

    /**
     * onFailure fires only when the connection wait gives up; a completed query always goes to
     * onPurchasesLoaded, whatever its result code.
     */
    public interface PurchasesCallback {
        void onPurchasesLoaded(List purchases);
        void onFailure();
    }

    /**
     * Reports whether the connection came up within the polling window of waitForConnection.
     */
    private interface ReadyCallback {
        void onReady(Boolean success);
    }

    /**
     * Exactly one method fires per detail query: one for a single result, one for several, and one
     * for none.
     */
    public interface ProductDetailsCallback {
        void onProductDetails(ProductDetails product);
        void onMultipleProducts(List products);
        void onNoProducts();
    }

    public interface ProductsCallback {
        void onResult(Boolean success, List products);
    }

    /**
     * Maps ProductId ordinals to store product IDs, so the enum order and these keys must stay in
     * step; PURCHASE_COUNT has no entry, and fetchProducts relies on the keys being contiguous
     * from 0.
     */
    private final HashMap productSkus = new HashMap() {{
        put(ProductId.TEST_PURCHASE_SUCCESS.ordinal(), "android.test.purchased");
        put(ProductId.TEST_PURCHASE_CANCELLED.ordinal(), "android.test.canceled");
        put(ProductId.TEST_PURCHASE_REFUNDED.ordinal(), "android.test.refunded");
        put(ProductId.TEST_PURCHASE_UNAVAILABLE.ordinal(), "android.test.item_unavailable");
        // Placeholder entry; findProductId also falls back to PURCHASE_NONE when a product ID is
        // not found.
        put(ProductId.PURCHASE_NONE.ordinal(), "null");
        put(ProductId.LIMITED_TIME_OFFER.ordinal(),"com.thecookingame.v1.limited");
        put(ProductId.PURCHASE_MASTER_CHEF_PACK.ordinal(),"com.thecookingame.v1.masterchef");
        put(ProductId.PURCHASE_HEAD_CHEF_PACK.ordinal(),"com.thecookingame.v1.headchef");
        put(ProductId.PURCHASE_SOUS_CHEF_PACK.ordinal(),"com.thecookingame.v1.souschef");
        put(ProductId.PURCHASE_APPRENTICE_PACK.ordinal(),"com.thecookingame.v1.apprentice");
        put(ProductId.PURCHASE_STARTER_PACK.ordinal(),"com.thecookingame.v1.starterpack");
        put(ProductId.PURCHASE_100_GEMS.ordinal(),"com.thecookingame.v1.100gems");
        put(ProductId.PURCHASE_600_GEMS.ordinal(),"com.thecookingame.v1.600gems");
        put(ProductId.PURCHASE_1300_GEMS.ordinal(),"com.thecookingame.v1.1300gems");
        put(ProductId.PURCHASE_3400_GEMS.ordinal(),"com.thecookingame.v1.3400gems");
        put(ProductId.PURCHASE_7000_GEMS.ordinal(),"com.thecookingame.v1.7000gems");
        put(ProductId.PURCHASE_144000_GEMS.ordinal(),"com.thecookingame.v1.144000gems");
    }};

    public PurchaseController(Activity theActivity) {
        activity = theActivity;
        // Registers the updates listener here, so purchase results from any launched flow reach
        // this object; the connection itself is only started later, by waitForConnection.
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
    }


    /**
     * Ordinal order matters: it keys productSkus, and fetchProducts takes every ordinal from
     * LIMITED_TIME_OFFER upward as a sellable product.
     */
    public enum ProductId
    {

        TEST_PURCHASE_SUCCESS,
        TEST_PURCHASE_CANCELLED,
        TEST_PURCHASE_REFUNDED,
        TEST_PURCHASE_UNAVAILABLE,
        PURCHASE_NONE,
        LIMITED_TIME_OFFER,
        PURCHASE_MASTER_CHEF_PACK,
        PURCHASE_HEAD_CHEF_PACK,
        PURCHASE_SOUS_CHEF_PACK,
        PURCHASE_APPRENTICE_PACK,
        PURCHASE_STARTER_PACK,
        PURCHASE_100_GEMS,
        PURCHASE_600_GEMS,
        PURCHASE_1300_GEMS,
        PURCHASE_3400_GEMS,
        PURCHASE_7000_GEMS,
        PURCHASE_144000_GEMS,
        /**
         * Marks the end of the list and has no product ID.
         */
        PURCHASE_COUNT
    }

    /**
     * onError receives either a billing response code or this class's own values: -2 for a
     * purchase that is not yet in the purchased state, and -100 when the connection or product
     * lookup fails.
     */
    public interface PurchaseListener {
        void onPurchased(ProductId p, String order_id);
        void onError(int code);
        void onUserCancelled();
        void onItemAlreadyOwned();
    }

    private final String tag = "IAPController";

    /**
     * Replaced on every startPurchase call, so only the most recent caller hears about purchase
     * updates.
     */
    private PurchaseListener listener = null;

    /**
     * Written only by the billing state listener and read by the entry points and the polling
     * runnable.
     */
    private Boolean connected = false;

    /**
     * Uses the billing response codes 0 (OK), 1 (user cancelled) and 7 (item already owned); any
     * other code is passed through onError unchanged.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List list) {

            // An OK result with a null list falls through to the last branch and is reported as
            // onError(0).
            if (billingResult.getResponseCode() == 0 && list != null) {
                for (Purchase purchase : (List<Purchase>) list) {
                    handlePurchase(purchase);
                }
            }
            else if (billingResult.getResponseCode() == 1) {
                if (listener != null) {
                    listener.onUserCancelled();
                }
            }
            else if (billingResult.getResponseCode() == 7) {
                if (listener != null) {
                    listener.onItemAlreadyOwned();
                }
            } else {
                if (listener != null) {
                    listener.onError(billingResult.getResponseCode());
                }
            }
        }
    };

    private BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // Any setup result other than OK leaves the flag false, so the polling in
            // waitForConnection keeps running until it times out.
            if (billingResult.getResponseCode() == 0) {
                connected = true;
            } else {
                connected = false;
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // A later disconnect clears the flag, so the next entry-point call reconnects through
            // waitForConnection instead of using a dead client.
            connected = false;
        }
    };

    // a simple way to asynchronously wait for the billing client to connect
    private void waitForConnection(ReadyCallback callback) {

        // Every wait starts a new connection attempt; the result arrives through
        // billingClientStateListener.
        billingClient.startConnection(billingClientStateListener);

        // Held in an array so the anonymous runnable can change it.
        int [] attempt = {0};
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checks run at 0, 500, ..., 5500 ms; the twelfth check sees attempt 11 and
                // reports failure, giving about 5.5 seconds before a false result.
                if(!connected) {
                    if(attempt[0] > 10) {
                        callback.onReady(false);
                        return;
                    }
                    handler.postDelayed(this, 500);
                    attempt[0]++;
                } else {
                    callback.onReady(true);
                }
            }
        };
        // The first check is posted rather than run inline, so the callback always fires later on
        // the main thread.
        handler.post(runnable);
    }

    /**
     * Queries one in-app product; a known ID normally ends in onProductDetails, and an unknown one
     * in onNoProducts.
     */
    private void querySingleProduct(String sku, ProductDetailsCallback callback) {

        QueryProductDetailsParams.Product product =
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType("inapp")
                        .build();

        List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>(Collections.singletonList(product));


        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        queryProductDetailsAsync(params, callback);

    }

    /**
     * Builds one in-app query for all the given IDs, so the result routes to onMultipleProducts
     * when more than one of them is found.
     */
    private void queryProductDetailsList(List skus, ProductDetailsCallback callback) {

        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for(Object sku: skus) {

            QueryProductDetailsParams.Product product =
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId((String)sku)
                            .setProductType("inapp")
                            .build();

            products.add(product);

        }

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        queryProductDetailsAsync(params, callback);

    }

    /**
     * Only opens the purchase screen; the outcome arrives later through purchasesUpdatedListener,
     * not here.
     */
    private void launchBillingFlow(ProductDetails product) {

        BillingFlowParams.ProductDetailsParams productDetails =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .build();

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productDetails))
                        .build();


        // show the GUI that completes the purchase to the user
        billingClient.launchBillingFlow(activity, billingFlowParams);

    }

    /**
     * Uses purchase state 1 (purchased); any other state, such as pending, is reported as
     * onError(-2).
     */
    private void handlePurchase(Purchase purchase) {

        Log.d(tag, "order_id " + purchase.getOrderId());
        Log.d(tag, "get_product " + purchase.getProducts());
        // Only the first product on the purchase is mapped, since every flow here buys a single
        // product.
        String sku = (String)purchase.getProducts().get(0);
        ProductId p = findProductId(sku);

        // state 1 is a completed purchase
        if (purchase.getPurchaseState() == 1) {
            if(listener != null) {
                // The second argument passed is the purchase token, which callers can give to
                // consumePurchase.
                listener.onPurchased(p,purchase.getPurchaseToken());
            }

        } else {
            if(listener != null) {
                listener.onError(-2);
            }

        }

    }

    /**
     * Linear search over the table with a case-insensitive match; an unknown ID yields
     * PURCHASE_NONE. For example, the ID stored at ordinal 12 maps back to PURCHASE_600_GEMS.
     */
    private ProductId findProductId(String sku) {
        ProductId p = ProductId.PURCHASE_NONE;
        Iterator iter = productSkus.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry)iter.next();
            if( ((String)pair.getValue()).equalsIgnoreCase(sku) ) {
                // The key is an ordinal, so it indexes values() directly.
                p = ProductId.values()[(Integer)pair.getKey()];
                break;
            }
        }
        return p;
    }

    private void fetchProducts(ProductsCallback callback) {

       List<String> ids = new ArrayList<String>();
        // With 17 table entries this collects ordinals 5 to 16, giving the 12 sellable products
        // and leaving out the test entries and the placeholder.
        for(int i=ProductId.LIMITED_TIME_OFFER.ordinal(); i<productSkus.size(); i++) {
            ids.add((String)productSkus.get(i));
        }

        queryProductDetailsList(ids, new ProductDetailsCallback() {
            @Override
            public void onProductDetails(ProductDetails productDetails) {
                // not used
            }

            @Override
            public void onMultipleProducts(List products) {
                // Only a multi-product result is forwarded; a single or empty result never reaches
                // the caller's callback.
                if(callback != null) {
                    callback.onResult(true, products);
                }
            }

            @Override
            public void onNoProducts() {
                // not used
            }
        });
    }

    /**
     * Static helper that runs the deferred work only when the connection wait succeeded, and
     * silently drops it otherwise.
     */
    private static void runIfTrue(Runnable runnable, Boolean onOrOff) {
        if(onOrOff) {
            runnable.run();
        }
    }

    /**
     * The deferred branch of startPurchase: on timeout it reports -100 to the listener given to
     * that call.
     */
    private void startPurchaseIfConnected(ProductId p, ProductDetailsCallback callback, PurchaseListener listener, Boolean onOrOff) {
        if(onOrOff) {
            String sku = (String)productSkus.get(p.ordinal());
            querySingleProduct(sku, callback);
        } else {
            listener.onError(-100);
        }
    }

    /**
     * The deferred branch of queryPurchasesWhenReady, which turns a connection timeout into
     * onFailure.
     */
    private void queryPurchasesIfConnected(PurchasesCallback callback, Boolean onOrOff) {
        if(onOrOff) {
            queryPurchases(callback);
        } else {
            callback.onFailure();
        }
    }

    /**
     * Lists in-app purchases the account holds; the result code is ignored, so the list is passed
     * on as received.
     */
    private void queryPurchases(PurchasesCallback callback) {

        PurchasesResponseListener queryListener =
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List queriedPurchases) {
                        if(callback != null) {
                            callback.onPurchasesLoaded(queriedPurchases);
                        }
                    }
                };

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), queryListener);

    }


    // these prices are only used for local info/decision making
    public double getPrice(String sku) {
        // Local price table keyed by product ID; test and unknown IDs fall to the last branch and
        // get 0.00.
        double price = 0.99;
        if(sku.equals(productSkus.get(ProductId.LIMITED_TIME_OFFER.ordinal()))) {
            price = 0.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_MASTER_CHEF_PACK.ordinal()))) {
            price = 64.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_HEAD_CHEF_PACK.ordinal()))) {
            price = 34.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_SOUS_CHEF_PACK.ordinal()))) {
            price = 14.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_APPRENTICE_PACK.ordinal()))) {
            price = 6.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_STARTER_PACK.ordinal()))) {
            price = 1.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_100_GEMS.ordinal()))) {
            price = 0.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_600_GEMS.ordinal()))) {
            price = 4.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_1300_GEMS.ordinal()))) {
            price = 9.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_3400_GEMS.ordinal()))) {
            price = 24.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_7000_GEMS.ordinal()))) {
            price = 49.99;
        } else if (sku.equals(productSkus.get(ProductId.PURCHASE_144000_GEMS.ordinal()))) {
            price = 99.99;
        } else {
            price = 0.00; // unmapped product
        }
        return price;
    }


    /**
     * Consuming a purchase token makes that in-app product buyable again; the callback must be
     * non-null, since it is called without a check.
     */
    public void consumePurchase(String purchase_token, ConsumeCallback callback) {

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase_token)
                        .build();

        ConsumeResponseListener listener =
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if(billingResult.getResponseCode() == 0) {
                            callback.onConsumed(true);
                        } else {
                            callback.onConsumed(false);
                        }
                    }
                };

        billingClient.consumeAsync(consumeParams, listener);

    }

    // api

    public void fetchProductsWhenReady(final ProductsCallback callback) {

        // Captured for the lambdas and runnables below, which call back into this controller.
        final PurchaseController self = this;

        // convenience runnable
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                self.fetchProducts(callback);
            }
        };

        // When the client is already connected the work runs right away on the calling thread;
        // otherwise it waits and is skipped if the connection never comes up.
        if(connected) {
            runnable.run();
        }
        else {
            waitForConnection((Boolean onOrOff) -> self.runIfTrue(runnable, onOrOff));
        }
    }

    /**
     * Looks up the product's details first, then opens the purchase screen; every outcome is
     * reported only through the given listener.
     */
    public void startPurchase(ProductId p, PurchaseListener listener) {
        // the listener is stored globally so it can be called
        // from the purchases updated listener
        this.listener = listener;

        final PurchaseController self = this;

        // the callback for when we get our productdetails
        ProductDetailsCallback callback = new ProductDetailsCallback() {
            @Override
            public void onProductDetails(ProductDetails product) {
                // launch purchase gui
                self.launchBillingFlow(product);
            }

            @Override
            public void onNoProducts() {
                // A product the store does not return is reported with the same -100 code used for
                // a connection timeout.
                self.listener.onError(-100);
            }

            @Override
            public void onMultipleProducts(List products) {
                // not used
            }
        };


        // Same lookup as startPurchaseIfConnected, done directly when no wait is needed.
        if(connected) {
            String sku = (String)productSkus.get(p.ordinal());
            querySingleProduct(sku, callback);
        } else {
            waitForConnection((Boolean onOrOff) -> self.startPurchaseIfConnected(p, callback, listener, onOrOff));
        }

    }

    /**
     * Reports the held purchases when connected, or onFailure if the connection times out.
     */
    public void queryPurchasesWhenReady(final PurchasesCallback callback) {

        final PurchaseController self = this;

        if(connected) {
            queryPurchases(callback);
        } else {
            waitForConnection((Boolean onOrOff) -> self.queryPurchasesIfConnected(callback, onOrOff));
        }

    }

    /**
     * Shared response router for every detail query: several results go to onMultipleProducts, one
     * to onProductDetails, and none to onNoProducts.
     */
    private void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsCallback callback) {

        // query details
        ProductDetailsResponseListener response =
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List list) {
                        // The billing result code is not checked, so a failed query with an empty
                        // list is reported as onNoProducts.
                        if (!list.isEmpty()) {

                            if(callback != null) {

                                if(list.size() > 1) {
                                    callback.onMultipleProducts(list);
                                }
                                else {
                                    ProductDetails p = (ProductDetails) list.get(0);
                                    callback.onProductDetails(p);
                                }
                                }

                        } else {
                            if (callback != null) {
                                callback.onNoProducts();
                            }
                            Log.d("PurchaseActivity", "onProductDetailsResponse: No products");
                        }
                    }
                };
        // The response arrives later through the listener above, not on this call's stack.
        billingClient.queryProductDetailsAsync(params, response);
    }

}
