/*
 * Contract for objects that add entries to a request's parameter map.
 */
package plugin;

import java.util.Map;

public interface Plugin {
    void apply(Map params);
}
