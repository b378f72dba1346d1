/*
 * Holds g_2-keyed consent strings and an enabled flag for ConsentEventHandler to read.
 */
package app.analytics;

import com.flurry.sdk.g_2;

import java.util.HashMap;
import java.util.Map;

public final class ConsentData {
    public Map<g_2, String> consents;
    public boolean enabled;

    public ConsentData() {
        this.consents = new HashMap<>();
    }

    public ConsentData(Map<g_2, String> map, boolean enabled) {
        this.consents = map;
        this.enabled = enabled;
    }

    @Override
    public final String toString() {
        // There is no separator, so an empty map with false prints as "{}false".
        return this.consents + "" + this.enabled;
    }
}
