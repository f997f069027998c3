/*
 * Immutable snapshot of one off-route check, holding three measured values, a reason text and six
 * flags. It is built once through the constructor and printed as a single log line.
 */
package ai.garvevel.navigation.core.offroute;

/**
 * Debug struct for logs.
 */
public class DebugOut {
  public final double d;           // lateral distance
  public final double theta;       // heading diff
  public final double sdot;        // speed along
  public final String reason;     // reason text, never null
  public final boolean offroute;
  public final boolean wrongWay;
  public final boolean junction90;
  public final boolean parallel;
  public final boolean zOK;
  public final boolean reroute;

  /**
   * Starting instance with zero measurements and reason "init". zOK is true, so its toString shows
   * no flags.
   */
  public static final DebugOut EMPTY = new DebugOut(
      0.0, 0.0, 0.0, "init", false, false, false, false, true, false);

  public DebugOut(double d, double theta, double sdot, String reason,
                  boolean offroute, boolean wrongWay, boolean junction90,
                  boolean parallel, boolean zOK, boolean reroute) {
    this.d = d; this.theta = theta; this.sdot = sdot;
    // A null reason becomes an empty string, so toString never prints "null".
    this.reason = reason == null ? "" : reason;
    this.offroute = offroute; this.wrongWay = wrongWay;
    this.junction90 = junction90; this.parallel = parallel;
    this.zOK = zOK; this.reroute = reroute;
  }

  @Override public String toString() {
    // Flags print as letters only when set, except Z, which appears when zOK is false. For
    // example, offroute and reroute with zOK true give flags=[OR].
    return String.format(
        "DebugOut(d=%.1f, \u03b8=%.1f, \u1e61=%.1f, reason=%s, flags=[%s%s%s%s%s%s])",
        d, theta, sdot, reason,
        offroute ? "O" : "", wrongWay ? "W" : "", junction90 ? "J" : "",
        parallel ? "P" : "", zOK ? "" : "Z", reroute ? "R" : "");
  }
}
