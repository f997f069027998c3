/*
 * Wraps one GarvevelMap reference in a final field.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.core.GarvevelMap;

public final class MapHolder {
  public final GarvevelMap map;

  public MapHolder(GarvevelMap map) {
    this.map = map;
  }
}
