package ai.garvevel.navigation.ui.summary.waypoint;

/**
 * Actions on one leg (stop) of the instruction list.
 */
public interface LegOperationListener {

    void onRemoveLegClicked(int legIndex);

    void onManuallyArriveLegClicked(int legIndex);
}
