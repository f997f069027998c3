/*
 * Billing event that carries a duration in seconds and flattens itself into a string-keyed map for
 * sending.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.navigation.internal.core.NavEvent;

import java.util.HashMap;

public class NBBillingEvent extends NavEvent {

    public final double duration;

    public NBBillingEvent(NBEventType type, String sessionIdentifier, double seconds) {
        super(type, sessionIdentifier);
        duration = seconds;
    }

    /**
     * The inherited name field is published under the "sessionIdentifier" key and accessKeyHash
     * under "skuIdentifier"; the user agent is a fixed string.
     */
    public final HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("nbEventType", this.type.name());
        map.put("created", this.timestamp);
        map.put("sessionIdentifier", this.name);
        map.put("skuIdentifier", this.accessKeyHash);
        map.put("userAgent", "nb-navigation-ui-adr");
        map.put("duration", duration);
        return map;
    }
}
