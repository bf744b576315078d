/*
 * Collects every currency code the Java runtime knows, once, when the class loads.
 */
package features;

import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

public class EventRegistry {
    // ISO 4217 codes
    public static final Set<String> CURRENCIES = currencyCodes();

    private static Set<String> currencyCodes() {
        Set<String> codes = new HashSet<>();
        for (Currency currency : Currency.getAvailableCurrencies()) {
            codes.add(currency.getCurrencyCode());
        }
        // Read-only, so no caller can add a code.
        return Collections.unmodifiableSet(codes);
    }
}
