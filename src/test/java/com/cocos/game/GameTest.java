/*
 * Base class for the app tests. Before each test it starts StandInServer, notes how many requests
 * the server already holds, lists three products with BillingClient and starts AppActivity through
 * Robolectric. Helpers read back what the script received from the evalString log, pick out this
 * test's server requests, and poll with the main looper idled between tries.
 */
package com.cocos.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.purchase.PurchaseController;
import app.purchase.PurchaseController.ProductId;
import server.StandInServer;
import server.StandInServer.Request;

/**
 * Starts the stand-in server and the app as Android does; what the game script receives is read
 * from the log of the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    protected AppActivity activity;
    /**
     * Requests before this index came from earlier tests, since the server's list is shared across
     * them.
     */
    private int firstRequest;

    @Before
    public void startApp() throws Exception {
        StandInServer.start();
        firstRequest = StandInServer.requests().size();
        list(ProductId.PURCHASE_MASTER_CHEF_PACK, "$64.99");
        list(ProductId.PURCHASE_100_GEMS, "$0.99");
        list(ProductId.PURCHASE_600_GEMS, "$4.99");
        // Started last, so the store products are already listed when startup loads them.
        activity = startActivity();
    }

    // lists a product in the store under the store id that PurchaseController asks for
    private static void list(ProductId id, String price) throws Exception {
        // Read by reflection from a PurchaseController made with null, since productSkus is
        // private; it maps each ProductId ordinal to its store id.
        Field skus = PurchaseController.class.getDeclaredField("productSkus");
        skus.setAccessible(true);
        BillingClient.list((String) ((Map) skus.get(new PurchaseController(null))).get(id.ordinal()), price);
    }

    protected static AppActivity startActivity() {
        // setup runs the whole start sequence through onResume and makes the activity visible.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    // the script lines that the game script received, in order
    protected static List<String> scriptCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("evalString")) {
            // The shared prefix is cut off, so tests compare just the call, such as
            // storeInitialized('...');.
            calls.add(item.msg.replace("cc.find('Canvas').getComponent('NativeEventListener').", ""));
        }
        return calls;
    }

    protected static String lastScriptCall() {
        List<String> calls = scriptCalls();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    // the requests of this test to the path that match
    protected List<Request> sent(String path, Predicate<Request> match) {
        List<Request> result = new ArrayList<>();
        List<Request> requests = StandInServer.requests();
        for (Request request : requests.subList(firstRequest, requests.size())) {
            if (request.path.equals(path) && match.test(request)) {
                result.add(request);
            }
        }
        return result;
    }

    protected Request await(String path, Predicate<Request> match) throws InterruptedException {
        waitFor(() -> !sent(path, match).isEmpty());
        // Returns the earliest matching request, once waitFor has seen at least one.
        return sent(path, match).get(0);
    }

    // runs the main looper until the condition holds, for work on background threads
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 tries 20 ms apart, which is about six seconds plus looper work.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held.
        assertTrue(condition.getAsBoolean());
    }
}
