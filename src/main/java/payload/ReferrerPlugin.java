/*
 * Adds the install referrer kept in PreferenceStore to request parameters until the store's sent
 * flag is true.
 */
package payload;

import java.util.Map;

import plugin.Plugin;
import storage.PreferenceStore;

public class ReferrerPlugin implements Plugin {
    public static final String REFERRER = "referrer";

    private final PreferenceStore store;

    public ReferrerPlugin(PreferenceStore store) {
        this.store = store;
    }

    // read on every request, so the referrer stops once a connect has carried it
    @Override
    public void apply(Map params) {
        if (store.getBoolean(PreferenceStore.INSTALL_REFERRER_SENT, false)) {
            return;
        }
        String referrer = store.getString(PreferenceStore.INSTALL_REFERRER, null);
        // Nothing is added while no referrer has been stored.
        if (referrer != null) {
            params.put(REFERRER, referrer);
        }
    }
}
