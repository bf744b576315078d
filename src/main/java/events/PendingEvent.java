/*
 * Holds one tracking call that could not be sent yet, with eventType naming which call it is. Each
 * public constructor fills only the fields its kind needs, and the others keep Java defaults: null
 * for objects and 0 for numbers. Readers check getEventType and then read the matching getters.
 * Nothing changes after construction, since there are no setters.
 */
package events;

import org.json.JSONObject;

import tracking.DeeplinkCallback;

// an event queued until a connect succeeds
public class PendingEvent {
    /**
     * Fixed per constructor: eventName, eventNameValue, eventNameIntValue, eventNameTransaction,
     * eventNameTransactionData, or whatever type the caller passes.
     */
    private final String eventType;
    private String name;
    private String value;
    private int intValue;
    private String productId;
    private String currency;
    private int quantity;
    private double price;
    private String receipt;
    private String signature;
    private DeeplinkCallback callback;

    public PendingEvent(String name) {
        eventType = "eventName";
        this.name = name;
    }

    public PendingEvent(String name, String value) {
        eventType = "eventNameValue";
        this.name = name;
        this.value = value;
    }

    public PendingEvent(String name, int value) {
        eventType = "eventNameIntValue";
        this.name = name;
        intValue = value;
    }

    // the key is kept as the name
    public PendingEvent(String key, String eventType, int value) {
        // Here the caller chooses the type, unlike the other public constructors.
        this.eventType = eventType;
        name = key;
        intValue = value;
    }

    public PendingEvent(String productId, String currency, int quantity, double price) {
        // The transaction kinds leave name, value and intValue unset.
        this("eventNameTransaction", productId, currency, quantity, price);
    }

    public PendingEvent(String productId, String currency, int quantity, double price, String receipt, String signature) {
        this("eventNameTransactionData", productId, currency, quantity, price);
        this.receipt = receipt;
        this.signature = signature;
    }

    /**
     * Only the type and the callback are set; getName returns null for this kind.
     */
    public PendingEvent(String eventType, DeeplinkCallback callback) {
        this.eventType = eventType;
        this.callback = callback;
    }

    /**
     * Shared by both transaction constructors, so the two set the product fields the same way.
     */
    private PendingEvent(String eventType, String productId, String currency, int quantity, double price) {
        this.eventType = eventType;
        this.productId = productId;
        this.currency = currency;
        this.quantity = quantity;
        this.price = price;
    }

    public String getEventType() {
        return eventType;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns 0 both when the value is unset and when 0 was passed.
     */
    public int getIntValue() {
        return intValue;
    }

    public String getProductId() {
        return productId;
    }

    public String getCurrency() {
        return currency;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    public DeeplinkCallback getCallback() {
        return callback;
    }

    // no constructor queues an ad impression
    public String getAdNetwork() {
        return null;
    }

    public JSONObject getImpression() {
        return null;
    }
}
