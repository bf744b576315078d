/*
 * Wraps the app-private SharedPreferences file named by NAME, which holds the install referrer and
 * the flag that says it was sent.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public static final String NAME = "tenjinInstallPreferences";
    public static final String INSTALL_REFERRER = "tenjinInstallReferrer";
    public static final String INSTALL_REFERRER_SENT = "tenjinInstallReferrerSent";

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but later reads in this process see the value at
        // once.
        preferences.edit().putString(key, value).apply();
    }
}
