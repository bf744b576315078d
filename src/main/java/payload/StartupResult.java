/*
 * Adds how long startup took, in milliseconds, as a decimal string under startup_duration_ms.
 */
package payload;

import java.util.Map;

import plugin.Plugin;

public class StartupResult implements Plugin {
    public static final String STARTUP_DURATION_MS = "startup_duration_ms";

    private final long durationMs;

    public StartupResult(long durationMs) {
        this.durationMs = durationMs;
    }

    @Override
    public void apply(Map params) {
        params.put(STARTUP_DURATION_MS, String.valueOf(durationMs));
    }
}
