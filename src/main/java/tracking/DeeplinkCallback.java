/*
 * Receives a deeplink answer: a clicked flag and a data map.
 */
package tracking;

import java.util.Map;

public interface DeeplinkCallback {
    void onSuccess(boolean clicked, Map data);
}
