/*
 * Checks the tracking client's requests to StandInServer: the connect with the app's facts, calls
 * queued until a client connects, dropped and repeated events, purchase parameter checks, ad
 * impressions, conversion values and the install referrer. SdkClient keeps its instance and its
 * connected and startupInFlight flags in static fields. They are cleared through reflection before
 * each start, and cleared again in newClient to get a second client whose calls wait for that
 * client's own connect. A request to /v0/event without an event param is a connect.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.installreferrer.api.InstallReferrerClient;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;

import server.StandInServer;
import server.StandInServer.Request;
import storage.PreferenceStore;
import tracking.SdkClient;

public class TrackingTest extends GameTest {

    // each test starts with a new tracking client, as at the app's first start on this device
    @Override
    public void startApp() throws Exception {
        // The reset comes before the start so that the app's own start builds the fresh client.
        // Code that must keep an existing client calls super.startApp instead.
        resetTrackingClient();
        super.startApp();
    }

    private static Field field(String name) throws Exception {
        Field field = SdkClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Sets the flags on the existing AtomicBoolean objects rather than replacing them. The null
     * instance makes the next getInstance build a new client.
     */
    private static void resetTrackingClient() throws Exception {
        ((AtomicBoolean) field("connected").get(null)).set(false);
        ((AtomicBoolean) field("startupInFlight").get(null)).set(false);
        field("instance").set(null, null);
    }

    // the client that the app made; getInstance would start another startup run
    private static SdkClient client() throws Exception {
        return (SdkClient) field("instance").get(null);
    }

    // a new client once the app's client has connected; it queues its calls until it connects itself
    private SdkClient newClient() throws Exception {
        AtomicBoolean connected = (AtomicBoolean) field("connected").get(null);
        // Waiting lets the app client's connect go out first, which is why the new client's
        // connect is at index 1 of the connects below.
        waitFor(connected::get);
        resetTrackingClient();
        return SdkClient.getInstance(activity, AppActivity.TRACKING_API_KEY);
    }

    private static Predicate<Request> event(String name) {
        // Matches on the exact event name; a connect has no event param, so it never matches.
        return request -> name.equals(request.params.get("event"));
    }

    @Test
    public void connectSendsTheAppFactsOnceAndAppliesOptOut() throws Exception {
        Request connect = await("/v0/event", request -> !request.params.containsKey("event"));
        // The header value is "Basic " followed by the API key's bytes in URL-safe, padded Base64,
        // with no user:password pair: a key "k" would give "Basic aw==".
        String key = Base64.getUrlEncoder().encodeToString(AppActivity.TRACKING_API_KEY.getBytes());
        assertEquals("Basic " + key, connect.headers.get("Authorization"));
        assertEquals(activity.getPackageName(), connect.params.get("bundle_id"));
        assertEquals("android", connect.params.get("platform"));
        assertTrue(connect.params.containsKey("device_model"));
        assertTrue(connect.params.containsKey("session_id"));
        assertTrue(connect.params.containsKey("sent_at"));

        // A second connect with a deeplink and "optout" sends no second connect request, as the
        // count below shows, but its values are carried on later events.
        client().connect("myapp://open?item=5", "optout");
        client().trackEvent("after_optout");
        Request event = await("/v0/event", event("after_optout"));
        assertEquals(1, sent("/v0/event", request -> !request.params.containsKey("event")).size());
        // Params hold the URL-encoded form, here myapp%3A%2F%2Fopen%3Fitem%3D5.
        assertEquals(URLEncoder.encode("myapp://open?item=5", "UTF-8"), event.params.get("deeplink_url"));
        assertEquals("true", event.params.get("opt_out"));
        assertFalse(event.params.containsKey("device_model"));
        assertFalse(event.params.containsKey("first_install_time"));
    }

    @Test
    public void eventsAreQueuedUntilConnectedAndThrottled() throws Exception {
        newClient().trackEvent("level_up");
        Request event = await("/v0/event", event("level_up"));
        List<Request> requests = sent("/v0/event", request -> true);
        Request connect = sent("/v0/event", request -> !request.params.containsKey("event")).get(1);
        assertTrue(requests.indexOf(connect) < requests.indexOf(event));

        // An empty name sends nothing, and the same event with the same value sent twice goes out
        // once, as the counts at the end show. The int 5 goes out as "5".
        client().trackEvent("");
        client().trackEventValue("score", "10");
        client().trackEventValue("score", "10");
        client().trackEventIntValue("coins", 5);
        assertEquals("10", await("/v0/event", event("score")).params.get("value"));
        assertEquals("5", await("/v0/event", event("coins")).params.get("value"));
        assertEquals(1, sent("/v0/event", event("score")).size());
        assertTrue(sent("/v0/event", event("")).isEmpty());
    }

    @Test
    public void queuedPurchasesWithValidParametersAreSent() throws Exception {
        // Currency "ABC" and quantity 0 are rejected, so of these four only gems_100 and gems_600
        // reach the server, hence the count of two.
        newClient().trackTransaction("gems_1", "ABC", 1, 0.99);
        client().trackTransaction("gems_0", "USD", 0, 0.99);
        client().trackTransaction("gems_100", "USD", 2, 0.99);
        client().trackTransactionData("gems_600", "EUR", 1, 4.99, "{\"order\":\"a b\"}", "sig/=");

        Request purchase = await("/v0/purchase", request -> "gems_100".equals(request.params.get("product_id")));
        assertEquals("USD", purchase.params.get("currency"));
        assertEquals("2", purchase.params.get("quantity"));
        assertEquals("0.99", purchase.params.get("price"));
        Request data = await("/v0/purchase", request -> "gems_600".equals(request.params.get("product_id")));
        // Receipt and signature go out URL-encoded; "sig/=" becomes sig%2F%3D.
        assertEquals(URLEncoder.encode("{\"order\":\"a b\"}", "UTF-8"), data.params.get("receipt"));
        assertEquals(URLEncoder.encode("sig/=", "UTF-8"), data.params.get("signature"));
        assertEquals(2, sent("/v0/purchase", request -> true).size());
    }

    @Test
    public void adImpressionsAndConversionValuesAreSent() throws Exception {
        JSONObject impression = new JSONObject("{\"publisher_revenue\":0.0025,\"country\":\"DE\"}");
        client().trackAdImpression("applovin", impression);
        client().trackMopubAdImpression(impression);
        client().updateConversionValue(3);

        Request ad = await("/v0/ad_impression", request -> "applovin".equals(request.params.get("ad_revenue_network")));
        // Revenue goes out under mopub[...] keys for any network: 0.0025 as the decimal, and
        // 0.0025 × 1,000,000 = 2500 as micros.
        assertEquals("0.0025", ad.params.get("mopub[publisher_revenue_decimal]"));
        assertEquals("2500", ad.params.get("mopub[publisher_revenue_micro]"));
        assertEquals("DE", ad.params.get("mopub[country]"));
        await("/v0/ad_impression", request -> "mopub".equals(request.params.get("ad_revenue_network")));
        assertEquals("3", await("/v0/conversion-values", request -> true).params.get("conversion_value"));
    }

    @Test
    public void aRefusedConversionValueIsSentAgainAtTheNextConnect() throws Exception {
        SdkClient client = newClient();
        // the next connect comes at once, not after the 30 s connect throttle
        field("connectTimeoutMs").setLong(client, 0);
        Predicate<Request> seven = request -> "7".equals(request.params.get("conversion_value"));
        // The 500 answer is static server state, so it is set back to 200 in finally, before the
        // retry.
        StandInServer.answerConversionValuesWith(500);
        try {
            client.updateConversionValue(7);
            await("/v0/conversion-values", seven);
        } finally {
            StandInServer.answerConversionValuesWith(200);
        }
        // Each connect retries the refused value; the loop ends once 7 has been sent twice, the
        // refused send plus one resend.
        waitFor(() -> {
            client.connect();
            return sent("/v0/conversion-values", seven).size() == 2;
        });
        // The resend is a direct conversion-values request and never an event. String.valueOf
        // turns a connect's missing event into "null" instead of failing.
        assertTrue(sent("/v0/event", request -> String.valueOf(request.params.get("event")).contains("requestConversionUpdate")).isEmpty());
    }

    // what getDeeplink hands its callback: clicked, then the ad network
    private List<Object> deeplink() throws Exception {
        List<Object> answer = new ArrayList<>();
        // The callback gets the clicked flag and data from which ad_network is read; waitFor spins
        // until the callback has run.
        client().getDeeplink((clicked, data) -> {
            answer.add(clicked);
            answer.add(data.get("ad_network"));
        });
        waitFor(() -> !answer.isEmpty());
        return answer;
    }

    @Test
    public void theStoreReferrerIsSentOnceAndTheDeeplinkReachesItsCallback() throws Exception {
        // the store has no referrer for the first start's install; a client asked before it connects answers once connected
        newClient();
        assertEquals(Arrays.asList(false, "organic"), deeplink());
        assertFalse(await("/v0/event", request -> !request.params.containsKey("event")).params.containsKey("referrer"));

        InstallReferrerClient.setInstallReferrer("utm_source=applovin&utm_medium=cpi");
        try {
            activity.finish();
            // the client's startup stores the referrer before the app's connect, whichever takes the lock first
            newClient();
            // Holds the app's start until the referrer can be read back from the preferences, so
            // the app's connect can carry it.
            waitFor(() -> new PreferenceStore(activity).getString(PreferenceStore.INSTALL_REFERRER, null) != null);
            // Calls super.startApp, not startApp, so the client made by newClient is kept instead
            // of reset.
            super.startApp();
            // utm_source from the stored referrer becomes the ad network, and the install now
            // counts as clicked.
            assertEquals(Arrays.asList(true, "applovin"), deeplink());
        } finally {
            InstallReferrerClient.setInstallReferrer(null);
        }
        Request connect = await("/v0/event", request -> !request.params.containsKey("event"));
        assertEquals("utm_source=applovin&utm_medium=cpi", connect.params.get("referrer"));
        assertTrue(new PreferenceStore(activity).getBoolean(PreferenceStore.INSTALL_REFERRER_SENT, false));
        client().trackEvent("after_referrer");
        assertNull(await("/v0/event", event("after_referrer")).params.get("referrer"));
    }
}
