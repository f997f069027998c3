/*
 * Base of the reported events: the event type, the creation time, the session it belongs to and
 * an MD5 hash of the access key (from NavEvent), flattened by toHashMap into a string-keyed map.
 * Subclasses add their own keys.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.navigation.internal.core.NavEvent;

import java.util.HashMap;

public class NBBaseEvent extends NavEvent {

  public NBBaseEvent(NBEventType eventType, String sessionIdentifier) {
    super(eventType, sessionIdentifier);
  }

  /**
   * The session is published under "sessionIdentifier" and the access key hash under
   * "skuIdentifier", the same keys NBBillingEvent uses.
   */
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("nbEventType", type.name());
    map.put("created", timestamp);
    map.put("sessionIdentifier", name);
    map.put("skuIdentifier", accessKeyHash);
    map.put("userAgent", "nb-navigation-ui-adr");
    return map;
  }
}
