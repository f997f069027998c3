/*
 * Where the puck is drawn for a fix: at the raw position or snapped to the route. getValue() gives
 * the lowercase label used in engine reasons and logs.
 */
package ai.garvevel.navigation.core.offroute;

public enum PuckState {
    RAW("raw"), SNAPPED("snapped");

    private final String value;

    PuckState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
