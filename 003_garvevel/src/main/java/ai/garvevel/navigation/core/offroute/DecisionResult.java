/*
 * Immutable output of one decision tick. It pairs the puck state and its debug snapshot with four
 * behaviour flags that tell callers whether to hold dead reckoning, show guidance, apply
 * missed-exit protection or treat wrong-way recovery as active.
 */
package ai.garvevel.navigation.core.offroute;

public class DecisionResult {
  /**
   * State chosen for this tick, stored without a null check.
   */
  public final PuckState state;
  /**
   * Debug snapshot behind the decision; toString embeds its text, so a null here prints as null.
   */
  public final DebugOut debug;
  /** Indicates whether the puck should hold dead-reckoning predictions this tick. */
  public final boolean drHold;
  /** Indicates whether the UI should emit off-route alerts or maneuver guidance. */
  public final boolean showGuidance;
  /** Indicates whether missed-exit protection suppressed off-route handling. */
  public final boolean missedExitProtection;
  /** Indicates whether wrong-way recovery heuristics are currently active. */
  public final boolean wrongWayRecovering;

  /** Creates a decision result with guidance, missed-exit and wrong-way flags all cleared. */
  public DecisionResult(PuckState state, DebugOut debug, boolean drHold) {
    this(state, debug, drHold, false, false, false);
  }

  /**
   * Full form: every value is stored as passed, with no cross-checks between the flags.
   */
  public DecisionResult(PuckState state,
                        DebugOut debug,
                        boolean drHold,
                        boolean showGuidance,
                        boolean missedExitProtection,
                        boolean wrongWayRecovering) {
    this.state = state;
    this.debug = debug;
    this.drHold = drHold;
    this.showGuidance = showGuidance;
    this.missedExitProtection = missedExitProtection;
    this.wrongWayRecovering = wrongWayRecovering;
  }

  @Override
  public String toString() {
    return String.format(
      "DecisionResult(state=%s, drHold=%b, showGuidance=%b, missedExitProtection=%b, wrongWayRecovering=%b, debug=%s)",
      state,
      drHold,
      showGuidance,
      missedExitProtection,
      wrongWayRecovering,
      debug
    );
  }
}
