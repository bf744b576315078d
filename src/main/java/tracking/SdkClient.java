/*
 * Sends analytics events, purchases, ad impressions, conversion values and attribution lookups
 * over HTTP from background AsyncTasks. Each public call first passes a per-key throttle. It then
 * either starts a task or, while the static connected flag is false, stores a PendingEvent in
 * pendingEvents and starts a ConnectTask. A successful connect sets connected and replays the
 * queue through the same public methods. Every request's parameters go through buildParams, which
 * layers plugin fields, session fields, subversion, deeplink url, payload processing and an
 * optional signature. startStartup installs a StartupManager whose listener swaps its result and
 * info into the plugin list. The startup release and the connect send hold the same monitor, so
 * they never overlap.
 */
package tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import startup.SdkUtils;
import startup.StartupManager;
import payload.AppInfoPlugin;
import payload.PayloadProcessor;
import payload.ReferrerPlugin;
import payload.StartupInfo;
import payload.StartupResult;
import storage.PreferenceStore;
import features.EventRegistry;
import features.FeatureFlags;
import features.FeatureName;
import events.EventKeys;
import events.PendingEvent;
import plugin.Plugin;

public class SdkClient {

    public static String emptyString = "";
    /**
     * Single instance created by the first valid getInstance call; later calls reuse it.
     */
    private static SdkClient instance;
    /**
     * Replaced by every startStartup call; isStartupComplete reads its completed flag and returns
     * false while this is null.
     */
    private StartupManager startup;
    private String apiKey;
    private String signatureKey;
    /**
     * Sent as app_subversion only when non-null and non-zero; getInstance always passes null here.
     */
    private Integer appSubversion;
    /**
     * Application context, assigned by the context constructor after the chained list constructor
     * has returned.
     */
    private Context appContext;
    /**
     * Plugins applied in list order to every request map; the startup listener adds and removes
     * entries while request threads iterate.
     */
    private final List plugins;
    private final PayloadProcessor payloadProcessor = new PayloadProcessor();

    /**
     * Set only by connect when a non-null deeplink is given, then attached in normalized form to
     * every later request.
     */
    private String deeplinkUrl = null;

    /**
     * Monitor shared by ConnectTask while it builds and posts, and by the background runnable that
     * releases the startup lock, so the two never run at the same time.
     */
    private final Object lock;
    /**
     * Random UUID made once per instance; sent as session_id and folded into ad impression keys.
     */
    private String sessionId;
    /**
     * Static: set by the first handleDeeplinkResponse that gets past its check, after which later
     * responses return before parsing or invoking their callback.
     */
    private static final AtomicBoolean startupInFlight = new AtomicBoolean(false);

    /**
     * Static result of the latest connect; true sends events directly, false routes them into
     * pendingEvents.
     */
    private static final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Value handed to the deeplink callback; read from preferences and then overridden by the
     * response's ad_network field.
     */
    private boolean installReferrerSent = false;
    /**
     * Throttle windows: the "connect" key uses 30 000 ms, every other key uses 1 000 ms.
     */
    private long connectTimeoutMs = 30000;
    private long eventTimeoutMs = 1000;

    private FeatureFlags featureFlags;

    /**
     * Key to millisecond time of the last allowed call; isThrottled reads and updates it.
     */
    private Map eventTimestamps = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Key to PendingEvent waiting for a connection; insertion order lets flushPendingEvents replay
     * calls in the order they were queued, and every queue method synchronizes on this map to make
     * check-then-put atomic.
     */
    private Map pendingEvents = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Fields of the last non-empty attribution response, passed to deeplink callbacks.
     */
    private Map referrerData = new HashMap<String, String>();

    /**
     * Non-null from the moment connect starts a ConnectTask until onConnectResult clears it, and
     * connect refuses to start another while it is set.
     */
    private AsyncTask connectTask = null;

    public enum StoreType {
        unspecified,
        googleplay,
        amazon,
        other
    }

    private static StoreType storeType;

    /**
     * Fetches attribution data for one callback; a response that is not a non-empty JSON object
     * queues the request again under the single "eventGetDeeplink" key.
     */
    private class DeeplinkTask extends AsyncTask<DeeplinkCallback, Void, String> {

        private final DeeplinkCallback handler;

        public DeeplinkTask(DeeplinkCallback handler) {
            this.handler = handler;
        }

        @Override
        protected String doInBackground(DeeplinkCallback... params) {
            return fetchDeeplink(params);
        }

        /**
         * Both branches clear the first-launch flag before requesting and pass its earlier value
         * on, so only the very first lookup on an install sees true; when startup is not yet
         * complete the request waits 5 s once and then goes ahead regardless.
         */
        private String fetchDeeplink(DeeplinkCallback... params) {
            final String url = "https://track.tenjin.com/v0/user";

            SharedPreferences preferences = appContext.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
            boolean firstLaunch = preferences.getBoolean("tenjinFirstLaunchKey", true);

            // request right away once startup has completed
            if (isStartupComplete()) {
                if (firstLaunch) {
                    // commit writes synchronously, which is acceptable here because this runs on a
                    // background thread.
                    preferences.edit().putBoolean("tenjinFirstLaunchKey", false).commit();
                }

                Map xParams = buildParams();

                // api_key is added after buildParams has signed the map, so it is not among the
                // signed fields.
                xParams.put("api_key", SdkClient.this.apiKey);
                String response = new HttpClient().get(url, xParams);

                // A null response skips handleDeeplinkResponse, and the callback is not invoked;
                // onDeeplinkResult then queues the request again.
                if (response != null) {
                    handleDeeplinkResponse(handler, response, firstLaunch);
                }
                return response;
            } else {
                try {
                    // Sleep for 5 seconds before requesting
                    Thread.sleep(5000);

                    if (firstLaunch) {
                        preferences.edit().putBoolean("tenjinFirstLaunchKey", false).commit();
                    }

                    Map xParams = buildParams();

                    xParams.put("api_key", SdkClient.this.apiKey);
                    String response = new HttpClient().get(url, xParams);

                    if (response != null) {
                        handleDeeplinkResponse(handler, response, firstLaunch);
                    }
                    return response;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Returning null on interruption makes onDeeplinkResult treat the attempt as
                    // failed and re-queue it.
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            onDeeplinkResult(result);
        }

        /**
         * Runs on the main thread. null, unparseable text and "{}" all count as invalid;
         * queueDeeplink does nothing if the key is already queued, so failures never stack
         * duplicates.
         */
        protected void onDeeplinkResult(String result) {
            boolean deeplinkValid = false;
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.length() > 0) {
                        deeplinkValid = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (deeplinkValid) {
                // remove pending deeplink call
                removePendingEvent("eventGetDeeplink");
            } else {
                queueDeeplink("eventGetDeeplink", handler);
            }
        }
    }

    /**
     * Sends the connect request; its result decides whether queued events are replayed.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Kept from doInBackground so onConnectResult can see whether a referrer field went out
         * with this connect.
         */
        private Map params;

        @Override
        protected Boolean doInBackground(Void... params) {
            return sendConnect(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onConnectResult(result);
        }

        protected Boolean sendConnect(Void... voids) {
            Log.d("TenjinSDK", "Starting connect task");

            boolean success = false;
            try {
                // The API key, Base64-encoded URL-safe and without line breaks, forms the Basic
                // Authorization value; a null key throws here and the catch yields false.
                String authHeader = "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);

                Map headers = new HashMap<String, String>();
                headers.put("Authorization",authHeader);

                Log.d("TenjinSDK", "Ready to connect - lock available? " + isStartupComplete());
                // Waits for the startup runnable in startStartup to finish releasing the startup
                // lock before building parameters.
                synchronized (lock) {
                    Log.d("TenjinSDK", "Acquired startup lock, sending connect.");
                    params = buildParams();

                    success = new HttpClient().post("https://track.tenjin.com/v0/event", params, headers);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        /**
         * Runs on the main thread; the order matters because connected must be true before
         * flushPendingEvents, otherwise every replayed call would see connected false, queue
         * itself again and call connect.
         */
        protected void onConnectResult(Boolean result) {

            // The referrer-sent preference is written at most once, and only when this successful
            // request actually carried a referrer field.
            if (result == true && params != null && params.containsKey("referrer")) {
                // if connect is successful and attribution was sent with the call, update the shared pref
                SharedPreferences preferences = appContext.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
                if (!preferences.getBoolean("tenjinInstallReferrerSent", false)) {
                    Log.d("TenjinSDK", "Confirmed referral sent");
                    preferences.edit().putBoolean("tenjinInstallReferrerSent", true).apply();
                }
            }

            // mark the connection status + remove task
            synchronized (SdkClient.connected) {
                SdkClient.connected.set(result);
            }
            // Cleared on failure too, so a later connect can retry once the 30 s connect throttle
            // has passed.
            connectTask = null;

            // flush events queued before the connection succeeded
            if (result == true) {
                // Events queued during a failed attempt stay in pendingEvents until some later
                // connect succeeds.
                flushPendingEvents();
            }
        }
    }

    /**
     * Sends one event; the constructor used fixes eventType, the dedupe key and the endpoint url,
     * and sendEvent branches on url to add purchase or impression fields.
     */
    private class EventTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * One of the type strings that requeueEvent and flushPendingEvents switch on.
         */
        private String eventType;
        private String url = "https://track.tenjin.com/v0/event";
        private String key;
        private String eventName;
        private String eventValue;
        /**
         * Zero means no int value: sendEvent only sends intValue when it is non-zero and no string
         * value is set.
         */
        private int intValue = 0;
        private String productId;
        private String currency;
        private int quantity;
        private double price;
        private String receipt;
        private String signature;
        private String adNetwork;
        private JSONObject impression;

        @Override
        protected Boolean doInBackground(Void... voids) {
            return sendEvent(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSendResult(result);
        }

        /**
         * A failure while building parameters returns false, which makes onSendResult try to queue
         * the event for the next connect.
         */
        protected Boolean sendEvent(Void... voids) {
            String name;
            Map params;
            try {
                name = eventName != null ? eventName : "";
                params = buildParams();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            try {
                params.put("event", name);
                // A string value takes precedence over the int value; e.g.
                // trackEventIntValue("level", 0) sends the event with no value at all.
                if (eventValue == null && intValue != 0) {
                    params.put("value", Integer.toString(intValue));
                }
                if (eventValue != null) {
                    params.put("value", eventValue);
                }
                // Purchase fields are added only for the purchase endpoint; receipt and signature
                // are optional and arrive already URL-encoded from trackTransactionData.
                if (url.equals("https://track.tenjin.com/v0/purchase")) {
                    params.put("currency", currency);
                    params.put("product_id", productId);
                    params.put("quantity", String.valueOf(quantity));
                    params.put("price", String.valueOf(price));
                    if (signature != null) {
                        params.put("signature", signature);
                    }
                    if (receipt != null) {
                        params.put("receipt", receipt);
                    }
                }
                if (url.equals("https://track.tenjin.com/v0/ad_impression") && impression != null) {
                    params.put("ad_revenue_network", adNetwork);
                    try {
                        // getDouble throws when publisher_revenue is missing or not numeric; the
                        // empty catch then skips both revenue fields, but the loop below still
                        // copies every key.
                        Double rev = impression.getDouble("publisher_revenue");
                        // Revenue scaled to millionths, e.g. 0.0025 becomes 2500.0.
                        Double micro = rev * 1000000;
                        // The pattern has no exponent and no grouping separator, so large or tiny
                        // values are written out in plain digits rather than scientific notation.
                        DecimalFormat formatter = new DecimalFormat("################################################.###########################################");
                        String revString = formatter.format(rev);
                        if (revString != null) {
                            params.put("mopub[publisher_revenue_decimal]", revString);
                        }
                        String microString = formatter.format(micro);
                        if (microString != null) {
                            params.put("mopub[publisher_revenue_micro]", microString);
                        }
                    } catch (Exception e) { }

                    // Every field of the impression is also copied as a string under a bracketed
                    // key, overwriting nothing already added except an identically named bracketed
                    // key.
                    Iterator<String> keys = impression.keys();
                    while(keys.hasNext() ) {
                        String k = keys.next();
                        params.put("mopub[" + k + "]", impression.getString(k));
                    }
                }

                String authHeader = "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);

                Map headers = new HashMap<String, String>();
                headers.put("Authorization",authHeader);

                return new HttpClient().post(url, params, headers);
            } catch (Exception e) {
            }
            // Any exception while assembling or posting, including one from a null api key, ends
            // as false.
            return false;
        }

        /**
         * Success clears both the queue entry and the throttle timestamp, so an identical event
         * may be sent again at once; failure goes through requeueEvent, which queues only the five
         * name and transaction types.
         */
        protected void onSendResult(Boolean result) {
            if (result == true) {
                removePendingEvent(key);
                clearEventTime(key);
            } else {
                requeueEvent(this);
            }
        }

        // standard event with name
        private EventTask(String name) {
            eventType = "eventName";
            key = EventKeys.forEventName(name);
            eventName = name;
        }

        // standard event with name and value
        private EventTask(String name, String value) {
            eventType = "eventNameValue";
            key = EventKeys.forEventNameValue(name, value);
            eventName = name;
            eventValue = value;
        }

        // standard event with name and int value
        private EventTask(String name, int value) {
            eventType = "eventNameIntValue";
            key = EventKeys.forEventNameInt(name, value);
            eventName = name;
            intValue = value;
        }

        // transaction
        private EventTask(String productId, String currency, int quantity, double price) {
            eventType = "eventNameTransaction";
            key = EventKeys.forTransaction(productId, currency, quantity, price);
            url = "https://track.tenjin.com/v0/purchase";
            this.productId = productId;
            this.currency = currency;
            this.quantity = quantity;
            this.price = price;
        }

        // transaction with receipt data
        private EventTask(String productId, String currency, int quantity, double price, String receipt, String signature) {
            eventType = "eventNameTransactionData";
            key = EventKeys.forTransactionData(productId, currency, quantity, price, receipt, signature);
            url = "https://track.tenjin.com/v0/purchase";
            this.productId = productId;
            this.currency = currency;
            this.quantity = quantity;
            this.price = price;
            this.receipt = receipt;
            this.signature = signature;
        }

        // ad_impression
        private EventTask(String network, JSONObject imp) {
            // Selects eventType from the network name passed in.
            switch(network) {
                case "mopub":
                    eventType = "eventAdImpressionDataMoPub";
                default:
                    eventType = "eventAdImpressionData";
            }

            adNetwork = network;
            // The key includes sessionId, so the same impression from another instance gets a
            // different key.
            key = EventKeys.forAdImpression(network, imp, sessionId);
            url = "https://track.tenjin.com/v0/ad_impression";
            impression = imp;
        }
    }

    /**
     * Sends one conversion value; on failure it is queued under the same key updateConversionValue
     * uses.
     */
    private class ConversionTask extends AsyncTask<Void, Void, Boolean> {
        private Map params;
        private Integer value;
        private String conversionKey;

        @Override
        protected Boolean doInBackground(Void... params) {
            return sendConversion(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onConversionResult(result);
        }

        protected Boolean sendConversion(Void... voids) {
            Log.d("TenjinSDK", "Starting conversion task");

            boolean success = false;
            try {
                String authHeader = "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

                Map headers = new HashMap<String, String>();
                headers.put("Authorization", authHeader);


                HashMap<String,Object> eParams = new HashMap<String, Object>();
                // The value is stored as its decimal string before buildParams adds the shared
                // fields.
                eParams.put("conversion_value", value.toString());
                params = buildParams(eParams);

                success = new HttpClient().post("https://track.tenjin.com/v0/conversion-values", params, headers);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        /**
         * Success removes the queued entry but, unlike EventTask, leaves the throttle timestamp,
         * so the same value is still throttled for the rest of its 1 s window.
         */
        protected void onConversionResult(Boolean result) {

            if (result == true) {
                removePendingEvent(conversionKey);
            } else {
                queueConversionUpdate(value);
            }
        }

        private ConversionTask(Integer conversionValue) {
            value = conversionValue;
            // Same key format as updateConversionValue and queueConversionUpdate, so
            // removePendingEvent and isPending match the queued entry.
            conversionKey = EventKeys.forEventNameInt("requestConversionUpdate", conversionValue);
        }
    }

    /**
     * The plugins receive the context as given, while only the application context is kept on the
     * instance.
     */
    private SdkClient(Context context, String apiKey, String signatureKey, Integer appSubversion) {
        this(createPlugins(context), apiKey, signatureKey, appSubversion);

        appContext = context.getApplicationContext();
    }

    /**
     * Each instance gets a fresh session id and resets the shared SdkUtils.startTime to the
     * current time.
     */
    private SdkClient(List plugins, String apiKey, String signatureKey, Integer appSubversion) {
        this.apiKey = apiKey;
        this.signatureKey = signatureKey;
        this.appSubversion = appSubversion;
        this.lock = new Object();

        sessionId = UUID.randomUUID().toString();

        featureFlags = new FeatureFlags();

        this.plugins = plugins;

        SdkUtils.startTime = new Date().getTime();
    }

    // add signature to params
    private void addSignature(Map params) {
        if (signatureKey != null) {
            params.put("signature", SdkUtils.sign(params, signatureKey));
        }
    }

    // decode and reencode deeplink url correctly
    private String normalizeDeeplinkUrl(String url) {
        try {
            String deCode = URLDecoder.decode(url, "UTF-8");
            String deCode2 = URLDecoder.decode(deCode, "UTF-8");
            String deCode3 = URLDecoder.decode(deCode2, "UTF-8");
            if (url == deCode) {
                return URLEncoder.encode(deCode, "UTF-8");
            } else if (deCode == deCode2) {
                return URLEncoder.encode(deCode2, "UTF-8");
            } else if (deCode2 == deCode3) {
                return URLEncoder.encode(deCode3, "UTF-8");
            } else {
                return URLEncoder.encode(url, "UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    /**
     * Both arguments must be non-null, otherwise null is returned; the first call fixes the api
     * key, and every valid call restarts startup on the existing instance.
     */
    public static SdkClient getInstance(Context context, String apiKey) {
        if (context != null && apiKey != null) {
            if (instance == null) {
                instance = new SdkClient(context, apiKey, null, null);
            }
            instance.startStartup();
            return instance;
        }

        return null;
    }

    /**
     * Starts from an empty map for connect, deeplink and plain event requests.
     */
    private Map buildParams() {
        Map map = new HashMap();
        return buildParams(map);
    }

    /**
     * Order matters: plugins first, then session, subversion and deeplink fields, then payload
     * processing, which may return a different map, and finally the signature; an exception stops
     * the chain and the partly built map is returned.
     */
    private Map buildParams(Map params) {
        try {
            applyPlugins(params);
            addSessionParams(params);
            addAppSubversion(params);
            addDeeplinkUrl(params);
            params = payloadProcessor.process(params);
            addSignature(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }

    // copied on write: the startup thread adds plugins while request threads apply them
    private static List createPlugins(Context context) {
        // Order fixes which plugin writes a shared key last: app info first, then referrer, then
        // anything the startup listener appends.
        List plugins = new CopyOnWriteArrayList();
        plugins.add(new AppInfoPlugin(context));
        plugins.add(new ReferrerPlugin(new PreferenceStore(context)));

        return plugins;
    }

    private boolean isStartupComplete() {
        if (startup == null) {
            return false;
        }
        return startup.getCompleted().get();
    }

    // send all events (if any) that landed in the queue awaiting a successful connection call
    private void flushPendingEvents() {
        // Runs on the main thread from onConnectResult with connected already true. Each entry's
        // throttle timestamp is cleared before its public method is called, so isThrottled lets
        // the replay through; the whole map is cleared afterwards. The map's lock is re-entrant,
        // so replayed calls that try to queue do not deadlock.
        synchronized (this.pendingEvents) {
            Iterator it = pendingEvents.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();

                PendingEvent event = (PendingEvent) pair.getValue();
                String eventType = event.getEventType();

                // send the call with original parameters, bypassing throttle check
                if (eventType.equals("eventName")) {
                    clearEventTime(EventKeys.forEventName(event.getName()));
                    trackEvent(event.getName());
                } else if (eventType.equals("eventNameValue")) {
                    clearEventTime(EventKeys.forEventNameValue(event.getName(), event.getValue()));
                    trackEventValue(event.getName(), event.getValue());
                } else if (eventType.equals("eventNameIntValue")) {
                    clearEventTime(EventKeys.forEventNameInt(event.getName(), event.getIntValue()));
                    trackEventIntValue(event.getName(), event.getIntValue());
                } else if (eventType.equals("eventNameTransaction")) {
                    clearEventTime(EventKeys.forTransaction(event.getProductId(), event.getCurrency(), event.getQuantity(), event.getPrice()));
                    trackTransaction(event.getProductId(), event.getCurrency(), event.getQuantity(), event.getPrice());
                } else if (eventType.equals("eventNameTransactionData")) {
                    clearEventTime(EventKeys.forTransactionData(event.getProductId(), event.getCurrency(), event.getQuantity(), event.getPrice(), event.getReceipt(), event.getSignature()));
                    // the queue holds the receipt and signature URL-encoded: replay them as they were given
                    try {
                        trackTransactionData(event.getProductId(), event.getCurrency(), event.getQuantity(), event.getPrice(), URLDecoder.decode(event.getReceipt(), "UTF-8"), URLDecoder.decode(event.getSignature(), "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    }
                } else if (eventType.equals("eventGetDeeplink")) {
                    clearEventTime("eventGetDeeplink");
                    // The stored callback is replayed, so the caller still receives the result of
                    // the later request.
                    getDeeplink(event.getCallback());
                } else if (eventType.equals("eventAdImpressionDataMoPub")) {
                    clearEventTime(EventKeys.forAdImpression(event.getAdNetwork(), event.getImpression(), sessionId));
                    trackMopubAdImpression(event.getImpression());
                } else if (eventType.equals("eventAdImpressionData")) {
                    // Impression entries without a network are skipped and discarded by the clear
                    // below.
                    if (event.getAdNetwork() != null) {
                        clearEventTime(EventKeys.forAdImpression(event.getAdNetwork(), event.getImpression(), sessionId));
                        trackAdImpression(event.getAdNetwork(), event.getImpression());
                    }
                } else if (eventType.equals("requestConversionUpdate")) {
                    clearEventTime(EventKeys.forEventName(event.getName()));
                    // Replays the stored int value as a fresh conversion update.
                    updateConversionValue(event.getIntValue());
                }
            }
            // Entries whose replay failed have already been handed to a new task, which queues
            // again on its own failure.
            pendingEvents.clear();
        }
    }

    // cache the time when the event is being processed.
    private boolean recordEventTime(String eventType) {
        Date now = new Date();
        // put now in timeStamps
        eventTimestamps.put(eventType, now.getTime());
        return true;
    }

    // remove the recorded time for an event.
    private boolean clearEventTime(String eventType) {
        // check for entry
        if (eventTimestamps.containsKey(eventType)) {
            // remove from mapping
            eventTimestamps.remove(eventType);
            return true;
        }
        return false;
    }

    // remove an event from the pending queue
    private boolean removePendingEvent(String eventType) {
        if (pendingEvents.containsKey(eventType)) {
            pendingEvents.remove(eventType);
            return true;
        }
        return false;
    }

    // is this event being throttled?
    private boolean isThrottled(String eventType) {
        boolean throttled = false;

        if (eventTimestamps.containsKey(eventType) == true) {
            Date now = new Date();
            long last = (long) eventTimestamps.get(eventType);
            long delta = now.getTime() - last;

            if (delta < (eventType.equals("connect") ? connectTimeoutMs : eventTimeoutMs)) {
                throttled = true;
            } else {
                // calls outside the timeout window are allowed and the record is cleared.
                clearEventTime(eventType);
            }
        } else {
            // allow this and store it, mark down the time
            recordEventTime(eventType);
        }

        return throttled;
    }

    // is the event matching this data already in the queue? check pendingEvents map
    private boolean isPending(String eventType) {
        if (pendingEvents.containsKey(eventType)) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the background thread of DeeplinkTask. Every field of a non-empty JSON response is
     * stored as a string, replacing referrerData; installReferrerSent starts from the stored
     * preference and is forced false for an "organic" ad_network and true for any other ad_network
     * value.
     */
    private void handleDeeplinkResponse(DeeplinkCallback callback, String result, boolean firstLaunch) {
        if (startupInFlight.get()) {
            return;
        }

        startupInFlight.set(true);
        final DeeplinkCallback handler = callback;

        Map refData = new HashMap<String, String>();

        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.length() > 0) {
                    JSONArray array = json.names();
                    for (int i = 0; i < array.length(); i++) {
                        String key = array.getString(i);
                        refData.put(key, json.getString(key));
                    }
                    referrerData = refData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences preferences = appContext.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
            installReferrerSent = preferences.getBoolean("tenjinInstallReferrerSent", false);
            if (refData.get("ad_network") != null ) {
                String network = (String) refData.get("ad_network");
                if (network.equals("organic")) {
                    installReferrerSent = false;
                } else {
                    installReferrerSent = true;
                }
            }
        }

        // hand the attribution data to the callback on the main thread
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                if (handler != null) {
                    handler.onSuccess(installReferrerSent, referrerData);
                }
            }
        });
    }

    /**
     * Each call replaces the previous StartupManager. Its listener puts the startup result and info
     * in plugins in place of an earlier run's, so requests built afterwards carry them.
     */
    private void startStartup() {
        startup = new StartupManager(appContext, new PreferenceStore(appContext));
        startup.listener = new StartupManager.StartupListener() {
            @Override
            public void onStartupComplete(StartupResult tenjinStartupResult, StartupInfo tenjinStartupInfo) {
                Log.d("TenjinStartup", "Startup completed");

                // this run's result and info replace those of an earlier run
                for (Object plugin : plugins) {
                    if (plugin instanceof StartupResult || plugin instanceof StartupInfo) {
                        plugins.remove(plugin);
                    }
                }

                if (tenjinStartupResult != null) {
                    plugins.add(tenjinStartupResult);
                }

                if (tenjinStartupInfo != null) {
                    plugins.add(tenjinStartupInfo);
                }
            }
        };

        // release the startup lock on a background thread
        SdkUtils.runInBackground(new Runnable() {
            public void run() {
                synchronized (lock) {
                    startup.releaseLock();
                    Log.d("TenjinSDK", "Releasing startup lock");
                }
            }
        });
    }

    /**
     * null and zero both leave app_subversion out.
     */
    private void addAppSubversion(Map params) {
        if (appSubversion != null && appSubversion != 0) {
            params.put("app_subversion", String.valueOf(appSubversion));
        }
    }

    // apply the plugins to adjust the parameters we will submit
    private void applyPlugins(Map params) {
        Iterator iterator = plugins.iterator();

        while (iterator.hasNext()) {
            ((Plugin) iterator.next()).apply(params);
        }
    }

    // add required session parameter list to the event/connect/deeplink request
    private void addSessionParams(Map params) {
        // sent_at is the request build time in epoch milliseconds, so a replayed event carries its
        // replay time.
        params.put("session_id", sessionId);
        Date now = new Date();
        params.put("sent_at", String.valueOf(now.getTime()));
    }

    // add the deeplink url if one was defined
    private void addDeeplinkUrl(Map params) {
        // Only present once connect has been given a deeplink.
        if (deeplinkUrl != null) {
            params.put("deeplink_url", this.normalizeDeeplinkUrl(deeplinkUrl));
        }
    }

    // caches a name-only event to send on startup if a user performs some action early
    private boolean queueEventName(String eventName) {
        synchronized (this.pendingEvents) {
            String key = EventKeys.forEventName(eventName);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            // caches an event from a user until the connect task runs and sends all queued items
            PendingEvent event = new PendingEvent(eventName);

            pendingEvents.put(key, event);

            return true;
        }
    }

    // caches a name-value event to send on startup if a user performs some action early
    private boolean queueEventNameValue(String eventName, String value) {
        synchronized (this.pendingEvents) {
            String key = EventKeys.forEventNameValue(eventName, value);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            // caches an event from a user until the connect task runs and sends all queued items
            PendingEvent event = new PendingEvent(eventName, value);

            pendingEvents.put(key, event);

            return true;
        }
    }

    // caches a name-int event to send on startup if a user performs some action early
    private boolean queueEventNameInt(String eventName, int value) {
        synchronized (this.pendingEvents) {
            String key = EventKeys.forEventNameInt(eventName, value);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            // caches an event from a user until the connect task runs and sends all queued items
            PendingEvent event = new PendingEvent(eventName, value);

            pendingEvents.put(key, event);

            return true;
        }
    }

    // caches a conversion value update to send once connected
    private boolean queueConversionUpdate(int value) {
        synchronized (this.pendingEvents) {
            String key = EventKeys.forEventNameInt("requestConversionUpdate", value);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            // caches an event from a user until the connect task runs and sends all queued items
            PendingEvent event = new PendingEvent(key, "requestConversionUpdate", value);

            pendingEvents.put(key, event);
            return true;
        }
    }

    // caches a purchase event to send on startup if a user performs some action early
    private boolean queueTransaction(String productId, String currency, int quantity, double price) {
        synchronized (this.pendingEvents) {
            String key = EventKeys.forTransaction(productId, currency, quantity, price);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            // caches an event from a user until the connect task runs and sends all queued items
            PendingEvent event = new PendingEvent(productId, currency, quantity, price);

            pendingEvents.put(key, event);

            return true;
        }
    }

    /**
     * Receipt and signature are stored in their URL-encoded form and decoded again when
     * flushPendingEvents replays them.
     */
    private boolean queueTransactionData(String productId, String currency, int quantity, double price, String receipt, String signature) {
        synchronized (this.pendingEvents) {
            String key = EventKeys.forTransactionData(productId, currency, quantity, price, receipt, signature);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            // caches an event from a user until the connect task runs and sends all queued items
            PendingEvent event = new PendingEvent(productId, currency, quantity, price, receipt, signature);

            pendingEvents.put(key, event);

            return true;
        }
    }

    // caches a deeplink request until the connect task runs
    private boolean queueDeeplink(String eventType, DeeplinkCallback handler) {
        synchronized (this.pendingEvents) {
            if (pendingEvents.containsKey(eventType)) {
                return false;
            }

            PendingEvent pending = new PendingEvent(eventType, handler);

            pendingEvents.put(eventType, pending);
            return true;
        }
    }

    // queues a call that couldn't be sent. will return true if queued, false if not queued because it is already pending
    private boolean requeueEvent(final EventTask event) {
        String eventType = event.eventType;

        if (eventType.equals("eventName")) {
            return queueEventName(event.eventName);
        } else if (eventType.equals("eventNameValue")) {
            return queueEventNameValue(event.eventName, event.eventValue);
        } else if (eventType.equals("eventNameIntValue")) {
            return queueEventNameInt(event.eventName, event.intValue);
        } else if (eventType.equals("eventNameTransaction")) {
            return queueTransaction(event.productId, event.currency, event.quantity, event.price);
        } else if (eventType.equals("eventNameTransactionData")) {
            return queueTransactionData(event.productId, event.currency, event.quantity, event.price, event.receipt, event.signature);
        }

        return false;
    }

    public static StoreType getStoreType() {
        return storeType;
    }

    /*
    * CONNECT - optionally sets a deeplink url and opts in or out
    *  convertValue can be null
     */
    public void connect(String deeplink, String convertValue) {

        Log.d("TenjinSDK", "Connecting...");
        if (convertValue != null) {
            if (convertValue.toLowerCase().equals("optin")) {
                optIn();
            } else if (convertValue.toLowerCase().equals("optout")) {
                optOut();
            }
        }
        if (deeplink != null) {
            deeplinkUrl = deeplink;
        }

        // check throttle for connect events to prevent duplicate "resume" calls in application
        if (this.isThrottled("connect") == true || connectTask != null) {
            Log.d("TenjinSDK", "Dropping duplicate connect call");
            return;
        }
        // Runs on the shared thread pool so several tasks can proceed in parallel rather than one
        // after another.
        connectTask = new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Connects without changing the deeplink url or opt state.
     */
    public void connect() {
        this.connect(null, null);
    }

    /**
     * The setting lives in payloadProcessor, which every later buildParams call applies.
     */
    public void optIn() {
        payloadProcessor.optIn();
    }

    public void optOut() {
        payloadProcessor.optOut();
    }


    /*
    * TRACK ILRD DATA - call this method with the impression dictionary data
     */
    public void trackMopubAdImpression(JSONObject impression) {
        if (!this.featureFlags.isEnabled(FeatureName.MOPUB)) {
            Log.d("TenjinSDK", "Received Mopub ILRD data, but mopub feature is not enabled");
            return;
        }
        this.trackAdImpression("mopub", impression);
    }

    /**
     * No throttle, no queue and no connected check: the task is started immediately whatever the
     * connection state.
     */
    public void trackAdImpression(String network, JSONObject impression) {
        new EventTask(network, impression).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
    * REPORT NAMED EVENTS WITH OPTIONAL VALUES
     */
    public void trackEvent(String eventName) {

        if (TextUtils.isEmpty(eventName) == true) {
            Log.d("TenjinSDK", "Tenjin WARNING: Your event was not sent because the eventName was not valid.");
        } else {
            String key = EventKeys.forEventName(eventName);

            // drop throttled events unless they are waiting in the queue
            if (this.isThrottled(key) && !isPending(key)) {
                return;
            }

            // check connection availability
            if (connected.get() == false) {
                if (connectTask != null) {
                    queueEventName(eventName);
                } else {
                    // if a connect task is executing, queue then return; otherwise queue and enqueue connect.
                    queueEventName(eventName);
                    this.connect();
                }
            } else {
                // begin event task on another thread, non-blocking.
                new EventTask(eventName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Both name and value must be non-empty; otherwise the event is dropped with a log line.
     */
    public void trackEventValue(String eventName, String eventValue) {

        if (TextUtils.isEmpty(eventName) == true || TextUtils.isEmpty(eventValue) == true) {
            Log.d("TenjinSDK", "Tenjin WARNING: Your event was not sent because the eventName or eventValue was not valid.");
        } else {
            String key = EventKeys.forEventNameValue(eventName, eventValue);

            // drop throttled events unless they are waiting in the queue
            if (this.isThrottled(key) && !isPending(key)) {
                return;
            }

            // check connection availability
            if (connected.get() == false) {
                if (connectTask != null) {
                    queueEventNameValue(eventName, eventValue);
                } else {
                    // if a connect task is executing, queue then return; otherwise queue and enqueue connect.
                    queueEventNameValue(eventName, eventValue);
                    this.connect();
                }
            } else {
                // begin a task in the background. non-blocking.
                new EventTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Any int is accepted, but zero is sent without a value field by EventTask.
     */
    public void trackEventIntValue(String eventName, int eventValue) {

        if (TextUtils.isEmpty(eventName) == true) {
            Log.d("TenjinSDK", "Tenjin WARNING: Your event was not sent because the eventName or eventValue is not valid.");
        } else {
            String key = EventKeys.forEventNameInt(eventName, eventValue);

            // drop throttled events unless they are waiting in the queue
            if (this.isThrottled(key) && !isPending(key)) {
                return;
            }

            // check connection availability
            if (connected.get() == false) {
                if (connectTask != null) {
                    queueEventNameInt(eventName, eventValue);
                } else {
                    // if a connect task is executing, queue then return; otherwise queue and enqueue connect.
                    queueEventNameInt(eventName, eventValue);
                    this.connect();
                }
            } else {
                // begin a task in the background. non-blocking.
                new EventTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /*
    * RETURN THE DEEPLINK DATA
    * tracks an "eventGetDeeplink" event and pulls data
     */
    public void getDeeplink(DeeplinkCallback handler) {
        if (this.isThrottled("eventGetDeeplink")) {
            return;
        }

        // check connection availability
        if (connected.get() == false) {
            if (connectTask != null) {
                queueDeeplink("eventGetDeeplink", handler);
            } else {
                // if a connect task is executing, queue then return; otherwise queue and enqueue connect.
                queueDeeplink("eventGetDeeplink", handler);
                this.connect();
            }
        } else {
            // begin a task in the background. non-blocking.
            new DeeplinkTask(handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Queues first and starts a connect only when none is running, so the value is never lost
     * while disconnected.
     */
    public void updateConversionValue(int conversionValue) {
        Log.d("TenjinSDK", "update conversion value " + conversionValue);
        String key = EventKeys.forEventNameInt("requestConversionUpdate", conversionValue);

        // drop throttled updates unless they are waiting in the queue
        if (this.isThrottled(key) && !isPending(key)) {
            return;
        }

        // check connection availability
        if (connected.get() == false) {
            // if a connect task is executing, queue then return; otherwise queue and enqueue connect.
            queueConversionUpdate(conversionValue);
            if (connectTask == null) {
                this.connect();
            }
        } else {
            // begin a task in the background. non-blocking.
            new ConversionTask(conversionValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /*
    * RECORD AND REPORT TRANSACTIONS
     */
    public void trackTransaction(String productId, String currencyCode, int quantity, double unitPrice) {
        if (
                TextUtils.isEmpty(productId) ||
                TextUtils.isEmpty(currencyCode) ||
                EventRegistry.CURRENCIES.contains(currencyCode) == false ||
                quantity <= 0) {
            Log.d("TenjinSDK", "Tenjin WARNING: Your purchase was not sent because you didn't have valid parameters.");
        } else {
            // remove and return if throttled - we don't want multiple sends
            if (this.isThrottled(EventKeys.forTransaction(productId, currencyCode, quantity, unitPrice))) {
                return;
            }

            // check connection availability
            if (!connected.get()) {
                if (connectTask != null) {
                    queueTransaction(productId, currencyCode, quantity, unitPrice);
                } else {
                    // if a connect task is executing, queue then return; otherwise queue and enqueue connect.
                    queueTransaction(productId, currencyCode, quantity, unitPrice);
                    this.connect();
                }
            } else {
                // begin a task in the background. non-blocking.
                new EventTask(productId, currencyCode, quantity, unitPrice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Receipt and signature are URL-encoded before the key is built, so the throttle key and the
     * queued entry hold encoded forms; if encoding throws, the purchase is sent as a plain
     * transaction without them.
     */
    public void trackTransactionData(String productId, String currencyCode, int quantity, double unitPrice, String receipt, String signature) {
        try {
            receipt = URLEncoder.encode(receipt, "UTF-8");
            signature = URLEncoder.encode(signature, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            trackTransaction(productId, currencyCode, quantity, unitPrice);
            return;
        }

        if (
                TextUtils.isEmpty(productId) ||
                        TextUtils.isEmpty(currencyCode) ||
                        EventRegistry.CURRENCIES.contains(currencyCode) == false ||
                        quantity <= 0) {
            Log.d("TenjinSDK", "Tenjin WARNING: Your purchase was not sent because you didn't have valid parameters.");
        } else {
            // remove and return if throttled - we don't want multiple sends
            if (this.isThrottled(EventKeys.forTransactionData(productId, currencyCode, quantity, unitPrice, receipt, signature))) {
                return;
            }

            // check connection availability
            if (!connected.get()) {
                if (connectTask != null) {
                    queueTransactionData(productId, currencyCode, quantity, unitPrice, receipt, signature);
                } else {
                    // if a connect task is executing, queue then return; otherwise queue and enqueue connect.
                    queueTransactionData(productId, currencyCode, quantity, unitPrice, receipt, signature);
                    this.connect();
                }
            } else {
                // begin a task in the background. non-blocking.
                new EventTask(productId, currencyCode, quantity, unitPrice, receipt, signature).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
