/*
 * Static helpers: an HMAC signature over request parameters, a start time for measuring startup,
 * and a way to run work on a new thread.
 */
package startup;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkUtils {
    /**
     * StartupManager subtracts this from the clock, so it must be set before releaseLock runs.
     */
    public static long startTime;

    // HMAC-SHA256, lowercase hex, of the params sorted by key as k=v joined by &
    public static String sign(Map params, String key) {
        StringBuilder data = new StringBuilder();
        // Keys must be comparable with each other, for example all Strings; {b=2, a=1} is signed
        // as a=1&b=2.
        Map<Object, Object> sorted = new TreeMap<>(params);
        for (Map.Entry<Object, Object> e : sorted.entrySet()) {
            if (data.length() > 0) {
                data.append('&');
            }
            data.append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static void runInBackground(Runnable task) {
        new Thread(task).start();
    }
}
