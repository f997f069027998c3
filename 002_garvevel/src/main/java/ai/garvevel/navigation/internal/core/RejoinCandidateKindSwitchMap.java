/*
 * Maps each RejoinCandidateKind ordinal to a case number: COMPLETE_BOUNDARY is 1, IN_STEP is 2,
 * and any other constant stays 0. Each entry is filled in its own try, so a constant absent at run
 * time leaves only its own slot at 0.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.offline.RejoinCandidateKind;

/** Ordinal lookup table used by switches over {@link RejoinCandidateKind}. */
public abstract class RejoinCandidateKindSwitchMap {
    public static final int[] $SwitchMap$ai$garvevel$navigation$core$offline$RejoinCandidateKind;

    static {
        int[] kinds = new int[RejoinCandidateKind.values().length];
        try {
            kinds[RejoinCandidateKind.COMPLETE_BOUNDARY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            kinds[RejoinCandidateKind.IN_STEP.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$ai$garvevel$navigation$core$offline$RejoinCandidateKind = kinds;
    }
}
