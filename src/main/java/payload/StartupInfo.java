/*
 * Carries the package's first-install and last-update times from PackageInfo into request
 * parameters.
 */
package payload;

import android.content.pm.PackageInfo;

import java.util.Map;

import plugin.Plugin;

public class StartupInfo implements Plugin {
    public static final String FIRST_INSTALL_TIME = "first_install_time";
    public static final String LAST_UPDATE_TIME = "last_update_time";

    private final long firstInstallTime;
    private final long lastUpdateTime;

    public StartupInfo(PackageInfo info) {
        firstInstallTime = info.firstInstallTime;
        lastUpdateTime = info.lastUpdateTime;
    }

    @Override
    public void apply(Map params) {
        // Both are written as decimal strings of the millisecond values copied when the object was
        // built.
        params.put(FIRST_INSTALL_TIME, String.valueOf(firstInstallTime));
        params.put(LAST_UPDATE_TIME, String.valueOf(lastUpdateTime));
    }
}
