package ai.garvevel.navigation.ui.listeners;

import android.location.Location;

/**
 * Told when the instruction list opens or closes and when the restart button is clicked.
 */
public interface InstructionListListener {

    void onInstructionListVisibilityChanged(boolean visible);

    /**
     * The location is the main route's origin, or null when there is none.
     */
    void onClickRestartButton(Location currentLocation);
}
