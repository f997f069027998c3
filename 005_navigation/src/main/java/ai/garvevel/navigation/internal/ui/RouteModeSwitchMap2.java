/*
 * Lookup table from RouteMode ordinal to case numbers 1 to 5, filled once when the class loads. A
 * switch on a RouteMode can then branch on fixed numbers even if the order of the enum's constants
 * changes.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.RouteMode;

/**
 * Maps {@link RouteMode} constants to switch case numbers.
 */
public abstract class RouteModeSwitchMap2 {
    /**
     * Indexed by ordinal; an entry left at 0 means that constant has no case here.
     */
    public static final int[] $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode;

    static {
        int[] caseNumbers = $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode = new int[RouteMode.values().length];
        // Each entry sits in its own try, so a constant absent from the RouteMode present at run
        // time skips only that entry.
        try {
            caseNumbers[RouteMode.ONLINE_ONLY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode[RouteMode.OFFLINE_ONLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode[RouteMode.OFFLINE_PREFERRED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode[RouteMode.ONLINE_PREFERRED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$core$offline$RouteMode[RouteMode.SMART.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
