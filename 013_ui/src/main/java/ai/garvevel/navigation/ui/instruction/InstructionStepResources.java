/*
 * Computes, once at construction, the distance text, maneuver, banner and lane values that the
 * instruction view shows for the current navigation progress, then exposes them through getters.
 * Maneuver type and modifier come from the upcoming step, or from the current step when there is
 * none. Banner fields come from the first banner of the step after that, and lanes come from the
 * upcoming step's first intersection. Fields whose source is absent stay null or false.
 */
package ai.garvevel.navigation.ui.instruction;

import ai.garvevel.kits.directions.models.IntersectionLanes;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.BannerText;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.utils.DistanceFormatter;

import android.text.SpannableString;

import androidx.annotation.Nullable;

import java.util.List;

class InstructionStepResources {

  private static final int DEFAULT_INDEX = 0;
  private static final double SHORT_STEP_DISTANCE = 70;
  private static final double SHORT_STEP_DURATION = 30;

  private final SpannableString distanceText;
  private String maneuverType;
  private String modifier;
  private String bannerType;
  private String bannerModifier;
  private Float degrees;
  private boolean shortStepBanner;
  private List<IntersectionLanes> lanes;

  /**
   * Extracts the data that will be shown in the instruction view from the navigation progress.
   *
   * @param distanceFormatter to format the distance properly
   * @param progress          containing the step information and progress
   */
  InstructionStepResources(DistanceFormatter distanceFormatter, NavProgress progress) {
    // The distance shown is what remains of the current step, not the length of the upcoming one.
    distanceText = distanceFormatter.formatDistance(progress.currentLegProgress.currentStepProgress.distanceRemaining);
    initFromProgress(progress);
  }

  private void initFromProgress(NavProgress progress) {
    StepProgress stepProgress = progress.currentLegProgress.currentStepProgress;
    LegStep currentStep = stepProgress.currentStep;

    LegStep upComingStep = stepProgress.upComingStep;
    LegStep followOnStep = stepProgress.followOnStep;

    if (upComingStep != null) {
      maneuverType = upComingStep.maneuver().type();
      modifier = upComingStep.maneuver().modifier();

      // Banner fields are filled only when a follow-on step exists; otherwise bannerType,
      // bannerModifier and degrees stay null and shortStepBanner stays false.
      if (followOnStep != null) {
        updateBanner(upComingStep, followOnStep, progress.currentLegProgress.currentStepProgress.distanceRemaining);
      }

      if (hasIntersections(upComingStep)) {
        updateLanes(upComingStep);
      }
    } else {
      maneuverType = currentStep.maneuver().type();
      modifier = currentStep.maneuver().modifier();
    }
  }

  private void updateLanes(LegStep upComingStep) {
    List<IntersectionLanes> upComingStepLanes = upComingStep.intersections().get(DEFAULT_INDEX).lanes();

    // Lanes are dropped if any indication of any lane contains "none" or if no lane is marked
    // valid. For example, lanes whose valid flags are false, null and true are kept, while all
    // false or null are dropped.
    if (hasNoneIndication(upComingStepLanes)) {
      lanes = null;
    } else if (hasNoValidLane(upComingStepLanes)) {
      lanes = null;
    } else {
      lanes = upComingStepLanes;
    }
  }

  private void updateBanner(LegStep upComingStep, LegStep followOnStep,
                            double distanceRemaining) {
    List<BannerInstructions> bannerInstructions = followOnStep.bannerInstructions();

    if (bannerInstructions == null || bannerInstructions.isEmpty()) {
      return;
    }
    // Only the primary text of the first banner is read.
    BannerText bannerText = bannerInstructions.get(0).primary();
    bannerType = bannerText.type();
    bannerModifier = bannerText.modifier();
    // degrees is set only when the banner provides it, so getDegrees can return null.
    if (bannerText.degrees() != null) {
      degrees = bannerText.degrees().floatValue();
    }
    shortStepBanner = isShortStep(upComingStep, distanceRemaining);
  }

  private boolean isShortStep(LegStep upComingStep, double distanceRemaining) {
    // Example: upcoming duration 25 and distanceRemaining 60 give true; either value above its
    // limit (30 and 70) gives false.
    return upComingStep.duration() <= SHORT_STEP_DURATION && distanceRemaining <= SHORT_STEP_DISTANCE;
  }

  private boolean hasNoValidLane(List<IntersectionLanes> lanes) {
    if (lanes == null) {
      return true;
    }
    boolean hasValidLane = false;
    for (IntersectionLanes lane : lanes) {
      // A null valid flag counts as not valid; the loop stops at the first valid lane.
      hasValidLane = Boolean.TRUE.equals(lane.valid());
      if (hasValidLane) {
        break;
      }
    }
    return !hasValidLane;
  }

  private boolean hasNoneIndication(List<IntersectionLanes> lanes) {
    if (lanes == null) {
      return true;
    }
    boolean hasNoIndication = false;
    for (IntersectionLanes lane : lanes) {
      // The test is a substring match, so any indication containing "none" counts. The outer loop
      // keeps scanning after a hit, which does not change the result.
      for (String indication : lane.indications()) {
        if (indication.contains("none")) {
          hasNoIndication = true;
          break;
        }
      }
    }
    return hasNoIndication;
  }

  private boolean hasIntersections(LegStep step) {
    return step.intersections() != null && step.intersections().get(DEFAULT_INDEX) != null;
  }

  SpannableString getDistanceText() {
    return distanceText;
  }

  String getModifier() {
    return modifier;
  }

  String getManeuverType() {
    return maneuverType;
  }

  String getBannerModifier() {
    return bannerModifier;
  }

  String getBannerType() {
    return bannerType;
  }

  @Nullable
  Float getDegrees() {
    return degrees;
  }

  boolean isShortStepBanner() {
    return shortStepBanner;
  }

  List<IntersectionLanes> getLanes() {
    return lanes;
  }
}
