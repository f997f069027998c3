/*
 * Immutable pairing of a boolean ask flag with a reason string; reason is not null-checked, and
 * toString prints it as given.
 */
package ai.garvevel.navigation.core.offroute;

import androidx.annotation.NonNull;

public final class RerouteDecision {
    public final boolean ask;
    public final String reason;
    public RerouteDecision(boolean ask, String reason) {
        this.ask = ask;
        this.reason = reason;
    }

    @NonNull
    @Override public String toString() {
        return "RerouteDecision(ask=" + ask + ", reason=" + reason + ")";
    }
}
