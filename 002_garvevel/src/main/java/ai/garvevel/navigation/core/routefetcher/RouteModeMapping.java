/*
 * Builds a lookup from RouteMode ordinals to fixed case numbers 1 to 5, so switch code can branch
 * on those numbers rather than on the enum's ordinals.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.navigation.core.offline.RouteMode;

public abstract class RouteModeMapping {
    public static final int[] $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode;

    // Maps each RouteMode constant to its case index for switch statements.
    static {
        // The array has one slot per RouteMode constant. Slots not filled below stay 0.
        int[] switchMap = $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode = new int[RouteMode.values().length];
        // Each assignment is guarded separately. If a constant is absent at runtime,
        // NoSuchFieldError is swallowed, that slot stays 0, and the remaining constants are still
        // mapped.
        try {
            switchMap[RouteMode.ONLINE_ONLY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode[RouteMode.OFFLINE_ONLY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode[RouteMode.ONLINE_PREFERRED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode[RouteMode.OFFLINE_PREFERRED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode[RouteMode.SMART.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
