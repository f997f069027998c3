/*
 * Builds banner maneuver data from navigation progress: the current step's remaining distance, the
 * upcoming maneuver's type and modifier, the maneuver after it when known, and the lanes at the
 * upcoming step's first intersection if they pass a validity check.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.IntersectionLanes;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.StepManeuver;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.utils.DistanceFormatter;

import android.text.SpannableString;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/** Maneuver data for the upcoming step, derived from the current navigation progress. */
public final class ManeuverInstruction {

  @NonNull public final SpannableString distanceText;
  @NonNull public final String type;
  @NonNull public final String modifier;
  @Nullable public String followOnType;
  @Nullable public String followOnModifier;
  @Nullable public List<IntersectionLanes> lanes;

  public ManeuverInstruction(@NonNull DistanceFormatter formatter, @NonNull NavProgress progress) {
    this.distanceText = formatter.formatDistance(progress.currentLegProgress.currentStepProgress.distanceRemaining);
    StepProgress stepProgress = progress.currentLegProgress.currentStepProgress;
    LegStep stepCur = stepProgress.currentStep;
    LegStep stepUpcoming = stepProgress.upComingStep;
    LegStep stepAfterUpcoming = stepProgress.followOnStep;

    // With no upcoming step the current step's maneuver is used, which requires the current step
    // and its maneuver to be non-null.
    if (stepUpcoming != null) {
      this.type = stepUpcoming.maneuver().type();
      this.modifier = stepUpcoming.maneuver().modifier();
      // followOnType and followOnModifier stay null unless the step after the upcoming one has a
      // non-null maneuver.
      if (stepAfterUpcoming != null) {
        double currentDurationRemaining = progress.currentLegProgress.currentStepProgress.durationRemaining;
        StepManeuver maneuver = stepAfterUpcoming.maneuver();
        if (null != maneuver) {
          followOnType = maneuver.type();
          followOnModifier = maneuver.modifier();
          stepUpcoming.duration();
        }
      }
      if (stepUpcoming.intersections() != null && !stepUpcoming.intersections().isEmpty() && stepUpcoming.intersections().get(0) != null) {
        if (stepUpcoming.intersections() != null && !stepUpcoming.intersections().isEmpty() && stepUpcoming.intersections().get(0) != null) {
          // Only the first intersection of the upcoming step supplies lanes.
          List<IntersectionLanes> lanes = stepUpcoming.intersections().get(0).lanes();
          if (lanes != null) {
            boolean hasValid = false;
            for (IntersectionLanes lane : lanes) {
              if (lane.indications() != null) {
                for (String indication : lane.indications()) {
                  // Any indication containing "none", even inside a longer string, drops all
                  // lanes; returning early leaves type and modifier already set.
                  if (indication.contains("none")) {
                    this.lanes = null;
                    return;
                  }
                }
              }
            }
            for (IntersectionLanes lane : lanes) {
              // Boolean.TRUE.equals treats a null valid() as false, so for lanes reporting false
              // and null hasValid stays false and lanes become null.
              if (Boolean.TRUE.equals(lane.valid())) {
                hasValid = true;
                break;
              }
            }
            if (!hasValid) {
              this.lanes = null;
              return;
            }
          }
          // Also reached when lanes() returned null, which leaves lanes null.
          this.lanes = lanes;
        }
      }
    } else {
      this.type = stepCur.maneuver().type();
      this.modifier = stepCur.maneuver().modifier();
    }
  }
}
