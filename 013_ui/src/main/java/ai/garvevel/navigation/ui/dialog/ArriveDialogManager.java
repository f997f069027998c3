/*
 * Builds an ArriveDialog from navigation progress. The current step's name becomes the title, its
 * maneuver point formatted as "latitude, longitude" becomes the address, and the leg position
 * chooses the final-leg layout.
 */
package ai.garvevel.navigation.ui.dialog;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.content.Context;

public class ArriveDialogManager {

  private ArriveDialogManager() {
  }

  public static ArriveDialog create(Context context, NavProgress navProgress) {
    LegStep currentStep = navProgress.currentLegProgress.currentStepProgress.currentStep;
    String destinationName = getStepName(currentStep);
    // True only on the last leg index; with 3 legs, index 2 gives true while 0 and 1 give false.
    boolean isFinalLeg = navProgress.currentLegIndex == navProgress.route.legs().size() - 1;
    return new ArriveDialog(context, destinationName, formatLocation(currentStep), isFinalLeg);
  }

  private static String getStepName(LegStep currentStep) {
    return currentStep.name();
  }

  private static String formatLocation(LegStep currentStep) {
    Point location = currentStep.maneuver().location();
    // Latitude 52.5 and longitude 13.4 produce "52.5, 13.4".
    return location.latitude() + ", " + location.longitude();
  }
}
