/*
 * Mutable holder that pairs dash on and off lengths with a dash path effect.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.DashPathEffect;

public final class DashPattern {
  public float dashOn;
  public float dashOff;
  public DashPathEffect pattern;
}
