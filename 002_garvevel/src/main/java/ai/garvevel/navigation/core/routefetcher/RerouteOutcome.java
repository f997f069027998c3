/*
 * Pairs a reroute gate decision with the IllegalStateException that goes with it, which may be
 * null.
 */
package ai.garvevel.navigation.core.routefetcher;

public final class RerouteOutcome {
    public final SimpleRouteFetcher.RerouteGateDecision gateDecision;

    public final IllegalStateException gateError;

    public RerouteOutcome(SimpleRouteFetcher.RerouteGateDecision gateDecision, IllegalStateException gateError) {
        this.gateDecision = gateDecision;
        this.gateError = gateError;
    }
}
