/*
 * Adds app and device facts to a request's parameters. The constructor reads the package name,
 * version name, platform, OS release and model into a map, and apply copies that map into the
 * caller's map.
 */
package payload;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import plugin.Plugin;

public class AppInfoPlugin implements Plugin {
    public static final String BUNDLE_ID = "bundle_id";
    public static final String APP_VERSION = "app_version";
    public static final String PLATFORM = "platform";
    public static final String OS_VERSION = "os_version";
    public static final String DEVICE_MODEL = "device_model";

    // read once, so the plugin does not hold on to the caller's context
    private final Map<String, String> facts = new HashMap<>();

    public AppInfoPlugin(Context context) {
        String packageName = context.getPackageName();
        facts.put(BUNDLE_ID, packageName);
        try {
            // Skipped on failure, so APP_VERSION is then absent from the map.
            facts.put(APP_VERSION, context.getPackageManager().getPackageInfo(packageName, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
        facts.put(PLATFORM, "android");
        facts.put(OS_VERSION, Build.VERSION.RELEASE);
        facts.put(DEVICE_MODEL, Build.MODEL);
    }

    @Override
    public void apply(Map params) {
        // Overwrites any entries already in params that use the same keys.
        params.putAll(facts);
    }
}
