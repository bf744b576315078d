/*
 * Drives the game's purchase bridge against the stubbed billing client and checks what reaches the
 * game script: the product list at app load, one script call for each way a purchase flow can end,
 * and the consuming of paid purchases. BillingClient.nextFlow sets how only the next flow ends.
 * After that flow the stub falls back to code 1, so each purchase call below is preceded by the
 * setting it needs.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.cocos.game.controllers.NativeControllerWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.purchase.PurchaseController;
import app.purchase.PurchaseController.ProductId;

public class PurchaseTest extends GameTest {

    @Test
    public void appLoadedSendsTheStoreProductsUnderTheirShortNames() {
        NativeControllerWrapper.appLoaded();
        String store = scriptCalls().get(0);
        assertTrue(store, store.startsWith("storeInitialized('{\"purchases_list\":["));
        assertTrue(store.contains("{\"name\":\"masterchef\",\"price\":\"64.99\",\"price_in_usd\":64.99}"));
        assertTrue(store.contains("{\"name\":\"100gems\",\"price\":\"0.99\",\"price_in_usd\":0.99}"));
        assertTrue(store.contains("{\"name\":\"600gems\",\"price\":\"4.99\",\"price_in_usd\":4.99}"));
    }

    @Test
    public void purchaseFlowOutcomesReachTheGameScript() {
        // No nextFlow has been set yet, so the stub's default code 1 ends this flow, and the flow
        // is reported as canceled by the user.
        NativeControllerWrapper.purchaseItemWithID("masterchef");
        assertEquals("transactionCanceledByUser('');", lastScriptCall());

        BillingClient.nextFlow(0, 1);
        NativeControllerWrapper.purchaseItemWithID("masterchef");
        assertEquals("transactionCompleted('masterchef');", lastScriptCall());
        // The paid purchase was consumed right after it completed, so the store holds none.
        assertEquals(0, heldPurchases().size());

        BillingClient.nextFlow(7, 0);
        NativeControllerWrapper.purchaseItemWithID("masterchef");
        assertEquals("transactionFailedAlreadyOwned('');", lastScriptCall());

        // Code 0 with state 2 is a pending purchase, which is reported as a failure rather than as
        // completed.
        BillingClient.nextFlow(0, 2);
        NativeControllerWrapper.purchaseItemWithID("masterchef");
        assertEquals("transactionFailedWithErrorCode('');", lastScriptCall());

        BillingClient.nextFlow(6, 0);
        NativeControllerWrapper.purchaseItemWithID("100gems");
        // Five purchases give five calls: each outcome, even code 6, which has no case of its own,
        // makes exactly one script call.
        assertEquals(5, scriptCalls().size());
        assertEquals("transactionFailedWithErrorCode('');", lastScriptCall());

        NativeControllerWrapper.purchaseItemWithID("nosuch");
        assertEquals(6, scriptCalls().size());
        assertEquals("transactionFailedWithErrorCode('');", lastScriptCall());
        assertTrue(heldPurchases().isEmpty());
    }

    @Test
    public void aLeftoverPurchaseIsConsumedAtTheNextStart() {
        BillingClient.nextFlow(0, 1);
        // This paid purchase is started directly on a controller and is still unconsumed once the
        // main looper has run.
        new PurchaseController(activity).startPurchase(ProductId.PURCHASE_100_GEMS, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heldPurchases().size());

        activity.finish();
        startActivity();
        assertTrue(heldPurchases().isEmpty());
    }

    // the paid purchases that the store holds, not yet consumed
    private List heldPurchases() {
        List held = new ArrayList();
        // Each call uses a fresh controller whose callback runs through the main looper, so the
        // list fills only after idle. A failed query leaves the list empty, as if nothing were
        // held.
        new PurchaseController(activity).queryPurchasesWhenReady(new PurchaseController.PurchasesCallback() {
            @Override
            public void onPurchasesLoaded(List purchases) {
                held.addAll(purchases);
            }

            @Override
            public void onFailure() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return held;
    }
}
