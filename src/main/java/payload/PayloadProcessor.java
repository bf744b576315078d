/*
 * Strips identifying parameters from a request once the user opts out and marks it with
 * opt_out=true. process edits the given map in place and returns that same map.
 */
package payload;

import java.util.Map;

public class PayloadProcessor {
    public static final String OPT_OUT = "opt_out";

    // what identifies the device or the install; bundle_id, app_version and platform stay so the
    // server knows which app it is
    private static final String[] IDENTIFYING = {
            AppInfoPlugin.OS_VERSION, AppInfoPlugin.DEVICE_MODEL,
            StartupInfo.FIRST_INSTALL_TIME, StartupInfo.LAST_UPDATE_TIME,
            ReferrerPlugin.REFERRER
    };

    /**
     * Volatile, so a change made on one thread is seen by requests built on another.
     */
    private volatile boolean optedOut = false;

    public void optIn() {
        optedOut = false;
    }

    public void optOut() {
        optedOut = true;
    }

    public Map process(Map params) {
        if (optedOut) {
            // Only keys already present are removed, so the plugins must have applied first.
            for (String key : IDENTIFYING) {
                params.remove(key);
            }
            params.put(OPT_OUT, "true");
        }
        return params;
    }
}
