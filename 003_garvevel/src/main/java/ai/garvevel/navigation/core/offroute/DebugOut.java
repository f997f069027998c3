/*
 * Immutable snapshot of one off-route evaluation: distance, heading delta and along-segment speed,
 * plus behaviour flags and two text tags. It is built once through either constructor and rendered
 * compactly by toString for logs.
 */
package ai.garvevel.navigation.core.offroute;

import androidx.annotation.NonNull;

/**
 * Carries the subset of evaluation data we want to inspect or persist for debugging.
 */
public class DebugOut {
  /**
   * Starting placeholder before any evaluation: zero measurements, reason "init" and only zOK set,
   * so toString prints flags=[].
   */
  public static final DebugOut EMPTY = new DebugOut(
    0,
    0,
    0,
    "init",
    false,
    false,
    false,
    false,
    true,
    false
  );

  public final double d;                   // meters; distance to the route
  public final double theta;               // degrees; heading delta to snapped segment
  public final double sdot;                // m/s; movement along segment
  public final @NonNull String reason;           // short tag of last stamp (for debugging/logging)
  public final boolean offroute;           // current off-route flag
  public final boolean wrongWay;           // wrong-way flag
  public final boolean junction90;         // 90° protection flag
  public final boolean parallel;           // parallel suspicion
  public final boolean zOK;                // elevation not hinting “other level”
  public final boolean reroute;           // whether to trigger a reroute action
  /** Whether the decision engine requests a parallel-road detailed probe. */
  public final boolean requestParallelCheck;

  /** Rationale behind the most recent reroute recommendation, if any. */
  public final @NonNull String rerouteReason;

  /**
   * Short form for callers without a parallel-probe request: requestParallelCheck becomes false
   * and rerouteReason an empty string.
   */
  public DebugOut(
    double d,
    double theta,
    double sdot,
    @NonNull String reason,
    boolean offroute,
    boolean wrongWay,
    boolean junction90,
    boolean parallel,
    boolean zOK,
    boolean reroute
  ) {
    this(
      d,
      theta,
      sdot,
      reason,
      offroute,
      wrongWay,
      junction90,
      parallel,
      zOK,
      reroute,
      false,
      ""
    );
  }

  public DebugOut(
    double d,
    double theta,
    double sdot,
    @NonNull String reason,
    boolean offroute,
    boolean wrongWay,
    boolean junction90,
    boolean parallel,
    boolean zOK,
    boolean reroute,
    boolean requestParallelCheck,
    @NonNull String rerouteReason
  ) {
    this.d = d;
    this.theta = theta;
    this.sdot = sdot;
    // Null text is stored as an empty string, so reason and rerouteReason are never null after
    // either constructor runs.
    this.reason = reason != null ? reason : "";
    this.offroute = offroute;
    this.wrongWay = wrongWay;
    this.junction90 = junction90;
    this.parallel = parallel;
    this.zOK = zOK;
    this.reroute = reroute;
    this.requestParallelCheck = requestParallelCheck;
    this.rerouteReason = rerouteReason != null ? rerouteReason : "";
  }

  @NonNull
  @Override
  public String toString() {
    // Each set flag adds one letter in the order O W J P Z R. Z is inverted and appears only when
    // zOK is false. Example: offroute and reroute set with zOK true gives flags=[OR].
    // rerouteReason and requestParallelCheck are not printed.
    return String.format("DebugOut(d=%.1f, θ=%.1f, ṡ=%.1f, reason=%s, flags=[%s%s%s%s%s%s])",
        d, theta, sdot, reason,
        offroute ? "O" : "", wrongWay ? "W" : "", junction90 ? "J" : "",
        parallel ? "P" : "", zOK ? "" : "Z", reroute ? "R" : "");
  }
}
