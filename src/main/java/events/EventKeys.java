/*
 * Turns each kind of tracking event and its values into one string key. Every public method passes
 * a fixed kind name and its arguments to key, which writes them in argument order.
 */
package events;

import org.json.JSONObject;

public class EventKeys {

    public static String forEventName(String name) {
        return key("name", name);
    }

    public static String forEventNameValue(String name, String value) {
        return key("value", name, value);
    }

    public static String forEventNameInt(String name, int value) {
        return key("int", name, value);
    }

    public static String forTransaction(String productId, String currency, int quantity, double price) {
        return key("purchase", productId, currency, quantity, price);
    }

    public static String forTransactionData(String productId, String currency, int quantity, double price, String receipt, String signature) {
        return key("purchaseData", productId, currency, quantity, price, receipt, signature);
    }

    public static String forAdImpression(String network, JSONObject impression, String sessionId) {
        return key("adImpression", network, impression, sessionId);
    }

    // the kind, then every part as ":length:text", so no two events or kinds share a key and no
    // key equals a plain literal such as "connect"
    private static String key(String kind, Object... parts) {
        // Example: forTransaction("gems", "USD", 1, 0.99) gives purchase:4:gems:3:USD:1:1:4:0.99.
        StringBuilder key = new StringBuilder(kind);
        for (Object part : parts) {
            // Numbers and the JSONObject become text through their own toString, so two
            // impressions give equal keys only if they print the same.
            String text = String.valueOf(part);
            key.append(':').append(text.length()).append(':').append(text);
        }
        return key.toString();
    }
}
