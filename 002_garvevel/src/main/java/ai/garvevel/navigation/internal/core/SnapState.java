/*
 * Mutable snap result; distance stays NaN until assigned, flags default false.
 */
package ai.garvevel.navigation.internal.core;

public final class SnapState {
  public double distanceMeters = Double.NaN;
  public boolean isOverLimit;
  public boolean isSnapped;
}
