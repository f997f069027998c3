/*
 * Base for instrumentation events: stamps type, name and creation time, and stores an MD5 hash of
 * the current access key rather than the key itself.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.core.constants.Constants;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.instrumentation.NBEventType;

import java.util.Date;

public abstract class NavEvent {
  public final NBEventType type;
  public final String timestamp;
  public final String name;
  public String accessKeyHash;

  public NavEvent(NBEventType type, String name) {
    this.type = type;
    this.timestamp = Constants.DATE_FORMAT.format(new Date());
    this.name = name;
    String accessKey = Garvevel.getAccessKey();
    // Without an access key, accessKeyHash stays null.
    if(accessKey != null){
      accessKeyHash = Md5Hasher.md5(accessKey);
    }
  }
}
