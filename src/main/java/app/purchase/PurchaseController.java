package app.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;

import j.b_2;
import j.h_2;
import j.i_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PurchaseController {

    // main activity
    private Activity activity = null;

    // billing client variables
    private a_2 billingClient = null;

    public interface ConsumeCallback {
        void onConsumed(Boolean consume_success);
    }

    public interface PurchasesCallback {
        void onPurchasesLoaded(List purchases);
        void onFailure();
    }

    private interface ReadyCallback {
        void onReady(Boolean success);
    }

    public interface ProductDetailsCallback {
        void onProductDetails(com.android.billingclient.api.e_2 product);
        void onMultipleProducts(List products);
        void onNoProducts();
    }

    public interface ProductsCallback {
        void onResult(Boolean success, List products);
    }

    private final HashMap productSkus = new HashMap() {{
        put(ProductId.TEST_PURCHASE_SUCCESS.ordinal(), "android.test.purchased");
        put(ProductId.TEST_PURCHASE_CANCELLED.ordinal(), "android.test.canceled");
        put(ProductId.TEST_PURCHASE_REFUNDED.ordinal(), "android.test.refunded");
        put(ProductId.TEST_PURCHASE_UNAVAILABLE.ordinal(), "android.test.item_unavailable");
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
        billingClient = a_2.c(activity).c(purchasesUpdatedListener).b().a();
    }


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
        PURCHASE_COUNT
    }

    public interface PurchaseListener {
        void onPurchased(ProductId p, String order_id);
        void onError(int code);
        void onUserCancelled();
        void onItemAlreadyOwned();
    }

    private final String tag = "IAPController";

    private PurchaseListener listener = null;

    private Boolean connected = false;

    private final i_2 purchasesUpdatedListener = new i_2() {
        @Override
        public void a(d_2 billingResult, List list) {

            if (billingResult.b() == 0 && list != null) {
                for (Purchase purchase : (List<Purchase>) list) {
                    handlePurchase(purchase);
                }
            }
            else if (billingResult.b() == 1) {
                if (listener != null) {
                    listener.onUserCancelled();
                }
            }
            else if (billingResult.b() == 7) {
                if (listener != null) {
                    listener.onItemAlreadyOwned();
                }
            } else {
                if (listener != null) {
                    listener.onError(billingResult.b());
                }
            }
        }
    };

    private b_2 billingClientStateListener = new b_2() {

        @Override
        public void a(d_2 billingResult) {
            if (billingResult.b() == 0) {
                connected = true;
            } else {
                connected = false;
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            connected = false;
        }
    };

    // a simple way to asynchronously wait for the billing client to connect
    private void waitForConnection(ReadyCallback callback) {

        billingClient.f(billingClientStateListener);

        int [] attempt = {0};
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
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
        handler.post(runnable);
    }

    private void querySingleProduct(String sku, ProductDetailsCallback callback) {

        f_2.b_2 product =
                f_2.b_2.a()
                        .b(sku)
                        .c("inapp")
                        .a();

        List<f_2.b_2> productList = new ArrayList<f_2.b_2>(Collections.singletonList(product));


        f_2 params =
                f_2.a()
                        .b(productList)
                        .a();

        queryProductDetailsAsync(params, callback);

    }

    private void queryProductDetailsList(List skus, ProductDetailsCallback callback) {

        List<f_2.b_2> products = new ArrayList<f_2.b_2>();
        for(Object sku: skus) {

            f_2.b_2 product =
                    f_2.b_2.a()
                            .b(((String)sku))
                            .c("inapp")
                            .a();

            products.add(product);

        }

        f_2 params =
                f_2.a()
                        .b(products)
                        .a();

        queryProductDetailsAsync(params, callback);

    }

    private void launchBillingFlow(com.android.billingclient.api.e_2 product) {

        c_2.b_2 productDetails =
                c_2.b_2.a()
                        .b(product)
                        .a();

        c_2 billingFlowParams =
                c_2.a()
                        .b(Collections.singletonList(productDetails))
                        .a();


        // show the GUI that completes the purchase to the user
        billingClient.b(activity, billingFlowParams);

    }

    private void handlePurchase(Purchase purchase) {

        Log.d(tag, "order_id " + purchase.a());
        Log.d(tag, "get_product " + purchase.c());
        String sku = (String)purchase.c().get(0);
        ProductId p = findProductId(sku);

        // state 1 is a completed purchase
        if (purchase.d() == 1) {
            if(listener != null) {
                listener.onPurchased(p,purchase.e());
            }

        } else {
            if(listener != null) {
                listener.onError(-2);
            }

        }

    }

    private ProductId findProductId(String sku) {
        ProductId p = ProductId.PURCHASE_NONE;
        Iterator iter = productSkus.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry)iter.next();
            if( ((String)pair.getValue()).equalsIgnoreCase(sku) ) {
                p = ProductId.values()[(Integer)pair.getKey()];
                break;
            }
        }
        return p;
    }

    private void fetchProducts(ProductsCallback callback) {

       List<String> ids = new ArrayList<String>();
        for(int i=ProductId.LIMITED_TIME_OFFER.ordinal(); i<productSkus.size(); i++) {
            ids.add((String)productSkus.get(i));
        }

        queryProductDetailsList(ids, new ProductDetailsCallback() {
            @Override
            public void onProductDetails(com.android.billingclient.api.e_2 productDetails) {
                // not used
            }

            @Override
            public void onMultipleProducts(List products) {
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

    private static void runIfTrue(Runnable runnable, Boolean onOrOff) {
        if(onOrOff) {
            runnable.run();
        }
    }

    private void startPurchaseIfConnected(ProductId p, ProductDetailsCallback callback, PurchaseListener listener, Boolean onOrOff) {
        if(onOrOff) {
            String sku = (String)productSkus.get(p.ordinal());
            querySingleProduct(sku, callback);
        } else {
            listener.onError(-100);
        }
    }

    private void queryPurchasesIfConnected(PurchasesCallback callback, Boolean onOrOff) {
        if(onOrOff) {
            queryPurchases(callback);
        } else {
            callback.onFailure();
        }
    }

    private void queryPurchases(PurchasesCallback callback) {

        h_2 queryListener =
                new h_2() {
                    @Override
                    public void a(d_2 billingResult, List queriedPurchases) {
                        if(callback != null) {
                            callback.onPurchasesLoaded(queriedPurchases);
                        }
                    }
                };

        billingClient.e(j.j_2.a().b("inapp").a(), queryListener);

    }


    // these prices are only used for local info/decision making
    public double getPrice(String sku) {
        double price = 0.99;
        if(sku.equals((String)productSkus.get(ProductId.LIMITED_TIME_OFFER.ordinal()))) {
            price = 0.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_MASTER_CHEF_PACK.ordinal()))) {
            price = 64.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_HEAD_CHEF_PACK.ordinal()))) {
            price = 34.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_SOUS_CHEF_PACK.ordinal()))) {
            price = 14.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_APPRENTICE_PACK.ordinal()))) {
            price = 6.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_STARTER_PACK.ordinal()))) {
            price = 1.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_100_GEMS.ordinal()))) {
            price = 0.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_600_GEMS.ordinal()))) {
            price = 4.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_1300_GEMS.ordinal()))) {
            price = 9.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_3400_GEMS.ordinal()))) {
            price = 24.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_7000_GEMS.ordinal()))) {
            price = 49.99;
        } else if (sku.equals((String)productSkus.get(ProductId.PURCHASE_144000_GEMS.ordinal()))) {
            price = 99.99;
        } else {
            price = 0.00; // unmapped product
        }
        return price;
    }


    public void consumePurchase(String purchase_token, ConsumeCallback callback) {

        j.c_2 consumeParams =
                j.c_2.b()
                        .b(purchase_token)
                        .a();

        j.d_2 listener =
                new j.d_2() {
                    @Override
                    public void a(d_2 billingResult, String purchaseToken) {
                        if(billingResult.b() == 0) {
                            callback.onConsumed(true);
                        } else {
                            callback.onConsumed(false);
                        }
                    }
                };

        billingClient.a(consumeParams, listener);

    }

    // api

    public void fetchProductsWhenReady(final ProductsCallback callback) {

        final PurchaseController self = this;

        // convenience runnable
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                self.fetchProducts(callback);
            }
        };

        if(connected) {
            runnable.run();
        }
        else {
            waitForConnection((Boolean onOrOff) -> self.runIfTrue(runnable, onOrOff));
        }
    }

    public void startPurchase(ProductId p, PurchaseListener listener) {
        // the listener is stored globally so it can be called
        // from the purchases updated listener
        this.listener = listener;

        final PurchaseController self = this;

        // the callback for when we get our productdetails
        ProductDetailsCallback callback = new ProductDetailsCallback() {
            @Override
            public void onProductDetails(com.android.billingclient.api.e_2 product) {
                // launch purchase gui
                self.launchBillingFlow(product);
            }

            @Override
            public void onNoProducts() {
                self.listener.onError(-100);
            }

            @Override
            public void onMultipleProducts(List products) {
                // not used
            }
        };


        if(connected) {
            String sku = (String)productSkus.get(p.ordinal());
            querySingleProduct(sku, callback);
        } else {
            waitForConnection((Boolean onOrOff) -> self.startPurchaseIfConnected(p, callback, listener, onOrOff));
        }

    }

    public void queryPurchasesWhenReady(final PurchasesCallback callback) {

        final PurchaseController self = this;

        if(connected) {
            queryPurchases(callback);
        } else {
            waitForConnection((Boolean onOrOff) -> self.queryPurchasesIfConnected(callback, onOrOff));
        }

    }

    private void queryProductDetailsAsync(f_2 params, ProductDetailsCallback callback) {

        // query details
        j.f_2 response =
                new j.f_2() {
                    @Override
                    public void a(d_2 billingResult, List list) {
                        if (!list.isEmpty()) {

                            if(callback != null) {

                                if(list.size() > 1) {
                                    callback.onMultipleProducts(list);
                                }
                                else {
                                    com.android.billingclient.api.e_2 p = (com.android.billingclient.api.e_2) list.get(0);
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
        billingClient.d(params, response);
    }

}
