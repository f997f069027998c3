/*
 * Rebuilds a directions response so that every step carries banner and voice instructions and a
 * maneuver whose modifier may have been adjusted. wrapRequestParams passes each route to
 * wrapRoute, which rebuilds each leg through wrapLeg, which rebuilds each step through wrapStep.
 * At each level the original is copied with toBuilder and only its children are swapped in.
 * wrapStep keeps a step's own instructions unless they are empty or roundabout calibration is on;
 * otherwise buildBannerInstructions and buildVoiceInstructions create them from the steps that
 * follow. The two public flags are read while wrapping, so they must be set before any wrap call.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsResponseBuilder;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.DirectionsRouteBuilder;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.LegStepBuilder;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.RouteLegBuilder;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.StepManeuver;
import ai.garvevel.kits.directions.models.StepManeuverBuilder;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.BannerInstructionsBuilder;
import ai.garvevel.kits.directions.models.instruction.BannerText;
import ai.garvevel.kits.directions.models.instruction.BannerTextBuilder;
import ai.garvevel.kits.directions.models.instruction.ComponentBuilder;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructionsBuilder;
import ai.garvevel.kits.turf.TurfConversion;
import ai.garvevel.navigation.internal.core.RoundaboutAngleResolver;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RequestParamsWrapper {

    /**
     * Read only by buildVoiceInstructions: when true, no depart announcement is made for any step
     * of leg 0.
     */
    public boolean fromReroute = false;
    /**
     * When true, a step's existing banner and voice instructions are always replaced by rebuilt
     * ones, and RoundaboutAngleResolver is used to adjust modifiers and angles.
     */
    public boolean enableRoundaboutCalibration = false;
    /**
     * Whether the response being wrapped came from the offline engine. Callers set it; wrapping
     * does not read it.
     */
    public boolean offline = false;

    /**
     * True only for the exact, case-sensitive types "roundabout", "rotary" and "roundabout turn";
     * null or empty gives false.
     */
    public static boolean isRoundabout(String maneuverType) {
        if (TextUtils.isEmpty(maneuverType)) return false;
        if (maneuverType.contentEquals("roundabout") || maneuverType.contentEquals("rotary") || maneuverType.contentEquals("roundabout turn")) {
            return true;
        }
        return false;
    }

    /**
     * Despite the name, this is also true for the entry types accepted by isRoundabout, as well as
     * for "exit roundabout" and "exit rotary".
     */
    public static boolean isRoundaboutExit(String maneuverType) {
        if (TextUtils.isEmpty(maneuverType)) {
            return false;
        }
        if (isRoundabout(maneuverType) || maneuverType.contentEquals("exit roundabout") || maneuverType.contentEquals("exit rotary")) {
            return true;
        }
        return false;
    }

    /**
     * Picks the side in this order: the argument, then the cached value, then "right". For example
     * " Left " gives "left", while "center" is skipped and falls through to the cached value.
     */
    public static RouteTag parseDrivingSide(String drivingSide) {
        // Reloaded on every call, so a changed cached side is picked up by the next parse.
        DrivingSideUtils.loadCachedValues();
        String cachedSide = DrivingSideUtils.cachedDrivingSide;
        if (!TextUtils.isEmpty(drivingSide)) {
            String normalized = drivingSide.trim().toLowerCase();
            if ("left".equals(normalized) || "right".equals(normalized)) {
                return new RouteTag(normalized);
            }
        }
        if (!TextUtils.isEmpty(cachedSide)) {
            String normalized = cachedSide.trim().toLowerCase();
            if ("left".equals(normalized) || "right".equals(normalized)) {
                return new RouteTag(normalized);
            }
        }
        return new RouteTag("right");
    }

    public final void setFromReroute(boolean fromReroute) {
        this.fromReroute = fromReroute;
    }

    public final void setEnableRoundaboutCalibration(boolean enable) {
        enableRoundaboutCalibration = enable;
    }

    // --- DirectionsRoute ---
    public final DirectionsRoute wrapRoute(DirectionsRoute originalRoute, @Nullable RouteRequestParams params) {
        // A null route gives null. Null params fall back to the route's own options, and if those
        // are also null the route is returned untouched, with no instructions built.
        if (originalRoute == null) return null;
        if (params == null) {
            params = originalRoute.routeOptions();
        }
        if (params == null) return originalRoute;

        // Legs
        List<RouteLeg> originalLegs = originalRoute.legs();
        List<RouteLeg> legs = new ArrayList<>();
        if (originalLegs != null) {
            for (int legIndex = 0; legIndex < originalLegs.size(); legIndex++) {
                legs.add(wrapLeg(originalRoute, legIndex));
            }
        }

        // The cast assumes toBuilder returns the concrete DirectionsRouteBuilder. The options are
        // set to a rebuilt copy of params, so a response wrapped with explicit params carries
        // those options.
        DirectionsRouteBuilder builder = (DirectionsRouteBuilder) originalRoute.toBuilder();
        builder.legs = legs;
        builder.routeOptions = params.toBuilder().build();
        return builder.build();
    }

    /**
     * Rebuilds one leg with the same number of steps, each passed through wrapStep by index so
     * that it can look at neighbouring steps.
     */
    private RouteLeg wrapLeg(DirectionsRoute route, int legIndex) {
        if (route.legs() == null) return null;
        RouteLeg originalLeg = route.legs().get(legIndex);
        List<LegStep> originalSteps = originalLeg.steps();
        List<LegStep> steps = new ArrayList<>();
        if (originalSteps != null) {
            for (int stepIndex = 0; stepIndex < originalSteps.size(); stepIndex++) {
                steps.add(wrapStep(route, legIndex, stepIndex));
            }
        }

        RouteLegBuilder builder = (RouteLegBuilder) originalLeg.toBuilder();
        builder.steps = steps;
        return builder.build();
    }

    private LegStep wrapStep(DirectionsRoute route, int legIndex, int stepIndex) {
        // Returns null when the leg has no step list or the step itself is null, and that null is
        // then added to the leg's step list.
        if (route.legs() == null || route.legs().get(legIndex).steps() == null) return null;
        LegStep originalStep = route.legs().get(legIndex).steps().get(stepIndex);
        if (originalStep == null) return null;

        List<BannerInstructions> bannerInstructionsList = null;
        List<VoiceInstructions> voiceInstructionsList = null;

        // With calibration on, both flags are false, so instructions are always rebuilt and carry
        // the resolver's adjusted modifiers and angles.
        boolean hasBannerInstructions = !enableRoundaboutCalibration && originalStep.bannerInstructions() != null && !originalStep.bannerInstructions().isEmpty();
        boolean hasVoiceInstructions = !enableRoundaboutCalibration && originalStep.voiceInstructions() != null && !originalStep.voiceInstructions().isEmpty();

        if (hasBannerInstructions) {
            bannerInstructionsList = originalStep.bannerInstructions();
        } else {
            bannerInstructionsList = buildBannerInstructions(route, legIndex, stepIndex);
        }
        if (hasVoiceInstructions) {
            voiceInstructionsList = originalStep.voiceInstructions();
        } else {
            voiceInstructionsList = buildVoiceInstructions(route, legIndex, stepIndex);
        }

        String outdatedDrivingSide = originalStep.drivingSide();
        // Null only when the step or its maneuver is missing; the else branch then keeps the
        // original maneuver.
        StepManeuver outdatedManeuver = modifyManeuver(route, legIndex, stepIndex);

        if (outdatedManeuver != null) {
            LegStepBuilder stepBuilder = (LegStepBuilder) originalStep.toBuilder();
            stepBuilder.bannerInstructions = bannerInstructionsList;
            stepBuilder.voiceInstructions = voiceInstructionsList;
            // The driving side is copied unchanged from the original step.
            stepBuilder.drivingSide = outdatedDrivingSide;
            stepBuilder.maneuver = outdatedManeuver;
            return stepBuilder.build();
        }
        else {
            LegStepBuilder stepBuilder = (LegStepBuilder) originalStep.toBuilder();
            stepBuilder.bannerInstructions = bannerInstructionsList;
            stepBuilder.voiceInstructions = voiceInstructionsList;
            stepBuilder.drivingSide = outdatedDrivingSide;
            return stepBuilder.build();
        }

    }

    // --- DirectionsResponse ---
    /**
     * Wraps the routes of a DirectionsResponse with the given request params.
     *
     * @param originalResponse the original DirectionsResponse to wrap
     * @param params the RouteRequestParams for the routes, or
     *              null to use the options of each original route
     * @return a new DirectionsResponse object with the wrapped routes, or null if the response is null
     */
    public final DirectionsResponse wrapRequestParams(
            DirectionsResponse originalResponse,
            RouteRequestParams params) {
        // A null response gives null. Every route is wrapped with the same params; null params
        // make each route fall back to its own options.
        List<DirectionsRoute> routesList = new ArrayList<>();
        if (originalResponse != null) {
            for (DirectionsRoute route : originalResponse.routes()) {
                routesList.add(wrapRoute(route, params));
            }
        } else {
            return null;
        }

        DirectionsResponseBuilder builder = (DirectionsResponseBuilder) originalResponse.toBuilder();
        builder.routes = routesList;
        return builder.build();
    }

    @Nullable
    public final StepManeuver modifyManeuver(DirectionsRoute route, int legIndex, int stepIndex) {
        if (route.legs() == null) return null;
        List<LegStep> steps = route.legs().get(legIndex).steps();
        if (steps == null) return null;
        LegStep step = steps.get(stepIndex);
        if (step == null) return null;
        StepManeuver maneuver = step.maneuver();
        if (maneuver == null) return null;

        // The final step of the route has no successor, so its modifier is always kept.
        boolean isLastStepOfLastLeg = legIndex == route.legs().size() - 1 && stepIndex == steps.size() - 1;
        String outdatedManeuverType = maneuver.type();
        String outdatedManeuverModifier = maneuver.modifier();

        if (!isLastStepOfLastLeg) {
            int nextLegIndex;
            int nextStepIndex;
            if (stepIndex == steps.size() - 1) {
                // Last step of current leg, move to first step of next leg
                nextLegIndex = legIndex + 1;
                nextStepIndex = 0;
            } else {
                // Regular case: move to next step in same leg
                nextLegIndex = legIndex;
                nextStepIndex = stepIndex + 1;
            }
            List<LegStep> nextSteps = route.legs().get(nextLegIndex).steps();
            if (nextSteps != null && nextStepIndex < nextSteps.size()) {
                LegStep nextStep = nextSteps.get(nextStepIndex);
                if (nextStep != null) {
                    // The resolver compares the entry step with the step after it, using the entry
                    // step's driving side.
                    if (enableRoundaboutCalibration && isRoundabout(outdatedManeuverType)) {
                        RouteTag routeTag = parseDrivingSide(step.drivingSide());
                        RoundaboutAngleResolver resolver = new RoundaboutAngleResolver(step, nextStep, routeTag.label);
                        outdatedManeuverModifier = resolver.adjustModifier(outdatedManeuverModifier);
                    }
                }
            }
        }

        // The maneuver is rebuilt even when the modifier did not change.
        StepManeuverBuilder maneuverBuilder = (StepManeuverBuilder) maneuver.toBuilder();
        maneuverBuilder.modifier = outdatedManeuverModifier;
        return maneuverBuilder.build();
    }

    /**
     * Returns at most one BannerInstructions for a step. Its primary text describes the next
     * step's maneuver, and its secondary text, when present, describes the step two ahead. Nearly
     * every index is re-read from route.legs(), so legIndex and stepIndex must be valid for that
     * route.
     */
    public final List<BannerInstructions> buildBannerInstructions(DirectionsRoute route, int legIndex, int stepIndex) {
        List<BannerInstructions> bannerInstructionsList = new ArrayList<>();

        List<RouteLeg> legs = route.legs();
        if (legs == null) return bannerInstructionsList;
        List<LegStep> steps = legs.get(legIndex).steps();
        if (steps == null) return bannerInstructionsList;

        boolean isAtEndOfRoute = legIndex == legs.size() - 1 && stepIndex == steps.size() - 1;
        boolean isAtEndOfLeg = stepIndex == steps.size() - 1;
        // The last step of any leg gets an empty list, so the successor below is always taken from
        // the same leg.
        if (isAtEndOfRoute || isAtEndOfLeg) return bannerInstructionsList;

        LegStep step = steps.get(stepIndex);
        int nextLegIndex;
        int nextStepIndex;
        if (stepIndex == steps.size() - 1) {
            nextLegIndex = legIndex + 1;
            nextStepIndex = 0;
        } else {
            nextLegIndex = legIndex;
            nextStepIndex = stepIndex + 1;
        }

        List<LegStep> nextSteps = legs.get(nextLegIndex).steps();
        if (nextSteps == null) return bannerInstructionsList;
        LegStep nextStep = nextSteps.get(nextStepIndex);
        if (nextStep == null || nextStep.maneuver() == null) return bannerInstructionsList;

        LegStep nextAdvanceStep = null;
        List<LegStep> advanceNextSteps = legIndex < legs.size() - 1 ? legs.get(legIndex + 1).steps() : null;
        // True when the step is one of the last two in its leg, or when the next leg has an empty
        // step list; in that case no secondary banner is built. For example, with 5 steps, index 3
        // gives true, while index 2 gives false and looks ahead to index 4.
        boolean isAtSecondNextSecondStepOfLastLeg = stepIndex >= steps.size() - 2
                || (advanceNextSteps != null && advanceNextSteps.size() < 1);
        // Stays 0 unless calibration computes an angle; a value of 0 means the maneuver's own
        // bearing is used.
        double maneuverAngle = 0;

        LegStep nextNextAdvanceStep = null;
        if (!isAtSecondNextSecondStepOfLastLeg) {
            // Look two steps ahead for the secondary banner
            if (stepIndex == steps.size() - 1) {
                legIndex++;
                stepIndex = 1;
            } else {
                // Here stepIndex is at most size minus 3, so adding 2 stays inside the current
                // leg. From this point the parameters no longer name the current step; later code
                // uses nextLegIndex and nextStepIndex instead.
                stepIndex += 2;
            }
            if (legs.get(legIndex).steps() != null) {
                nextAdvanceStep = route.legs().get(legIndex).steps().get(stepIndex);
                // And one more step ahead, used to calibrate roundabout exits
                if (stepIndex < route.legs().get(legIndex).steps().size() - 1 &&
                        (legIndex >= route.legs().size() - 1 || (route.legs().get(legIndex + 1).steps() != null && route.legs().get(legIndex + 1).steps().size() >= 1))) {
                    // The step three ahead is taken only when the step two ahead is not the last
                    // in its leg. For example, with 6 steps and index 1, the step two ahead is 3
                    // and the one after is 4.
                    if (stepIndex == steps.size() - 1) {
                        legIndex++;
                        stepIndex = 0;
                    } else {
                        stepIndex++;
                    }
                    List<LegStep> nextNextSteps = legs.get(legIndex).steps();
                    if (nextNextSteps != null) {
                        nextNextAdvanceStep = nextNextSteps.get(stepIndex);
                    }
                }
            }
        }

        // The arrival check is on the next step, while both roundabout checks are on the current
        // step; isRoundabout here also matches entry types.
        boolean isArrivalStep = "arrive".contentEquals(nextStep.maneuver().type());
        boolean isRoundabout = step.maneuver() != null && isRoundaboutExit(step.maneuver().type());
        boolean isExitRoundabout = step.maneuver() != null && !TextUtils.isEmpty(step.maneuver().type()) && (step.maneuver().type().contentEquals("exit roundabout") || step.maneuver().type().contentEquals("exit rotary"));

        // The banner starts 20 m before the step's end when the step is longer than 20 m, so 120
        // becomes 100 while 15 stays 15.
        double distanceAlongGeometry = step.distance();

        if (distanceAlongGeometry > 20) {
            distanceAlongGeometry -= 20;
        }
        if (enableRoundaboutCalibration && isArrivalStep && isRoundabout && !isExitRoundabout) {
            // With calibration, when the current step is a roundabout entry and the next step
            // arrives, the trigger distance is capped at 50, so 100 becomes 50.
            distanceAlongGeometry = Math.min(distanceAlongGeometry, 50);
        }

        BannerInstructionsBuilder bannerInstructionsBuilder = new BannerInstructionsBuilder();
        bannerInstructionsBuilder.distanceAlongGeometry = distanceAlongGeometry;

        String nextStepManeuverType = nextStep.maneuver().type();
        String nextStepManeuverModifier = nextStep.maneuver().modifier();
        Double bearingAfterManeuverValue = nextStep.maneuver().bearing();

        // Calculate proper bearing values for roundabout maneuvers
        RouteTag routeTag = parseDrivingSide(nextStep.drivingSide());
        // By default the angle is measured from the next step to the step two ahead. If the
        // current step enters a roundabout and the next step exits it, the pair becomes current to
        // next.
        LegStep calibrationFromStep = nextStep;
        LegStep calibrationToStep = nextAdvanceStep;
        if (!TextUtils.isEmpty(nextStepManeuverType)
                && (nextStepManeuverType.contentEquals("exit roundabout") || nextStepManeuverType.contentEquals("exit rotary"))
                && step.maneuver() != null && isRoundabout(step.maneuver().type())) {
            // Leaving the roundabout just entered: measure from the entry to the exit
            calibrationFromStep = step;
            calibrationToStep = nextStep;
        }
        // Runs only with calibration on, a target step present and a roundabout-related next
        // maneuver type.
        if (enableRoundaboutCalibration && calibrationToStep != null && isRoundaboutExit(nextStepManeuverType)) {
            RoundaboutAngleResolver resolver = new RoundaboutAngleResolver(calibrationFromStep, calibrationToStep, routeTag.label);
            maneuverAngle = resolver.calculateAngle();
            nextStepManeuverModifier = resolver.adjustModifier(nextStepManeuverModifier);
        }
        // A positive computed angle overrides the maneuver bearing. If no angle was computed and
        // the bearing is null, the degrees value becomes 0.
        if (maneuverAngle > 0) {
            bearingAfterManeuverValue = maneuverAngle;
        } else if (bearingAfterManeuverValue == null) {
            bearingAfterManeuverValue = maneuverAngle;
        }

        // The name is the next step's name, then its display instruction. Both are skipped when
        // the next step is last in its leg; the fallback is then the maneuver instruction, then
        // the name, and it is never null.
        String nextStepName = "";
        if (route.legs() != null) {
            List<LegStep> nextRouteSteps = route.legs().get(nextLegIndex).steps();
            if (nextRouteSteps != null) {
                if (nextStepIndex != nextRouteSteps.size() - 1) {
                    if (!TextUtils.isEmpty(nextStep.name())) {
                        nextStepName = nextStep.name();
                    } else if (nextStep.maneuver() != null && !TextUtils.isEmpty(nextStep.maneuver().displayInstruction())) {
                        nextStepName = nextStep.maneuver().displayInstruction();
                    }
                }
                if (TextUtils.isEmpty(nextStepName)) {
                    String fallbackInstruction = nextStep.maneuver() != null ? nextStep.maneuver().instruction() : "";
                    nextStepName = TextUtils.isEmpty(fallbackInstruction) ? nextStep.name() : fallbackInstruction;
                }
                if (nextStepName == null) nextStepName = "";
            }
        }

        String nextStepManeuverInstruction = nextStep.maneuver() != null ? nextStep.maneuver().instruction() : "";
        // The primary instruction prefers the maneuver instruction and falls back to the step
        // name.
        String primaryBannerInstruction = TextUtils.isEmpty(nextStepManeuverInstruction) ? nextStep.name() : nextStepManeuverInstruction;

        String shieldImageUrl = nextStep.roadShield() != null ? nextStep.roadShield().imageUrl() : null;

        // A single text component carries the name, the road ref and any shield image URL.
        List primaryTextComponent = new ArrayList<>();
        ComponentBuilder primaryComponentBuilder = new ComponentBuilder();
        primaryComponentBuilder.text = nextStepName;
        primaryComponentBuilder.type = "text";
        primaryComponentBuilder.ref = nextStep.ref();
        primaryComponentBuilder.imageUrl = shieldImageUrl;
        primaryTextComponent.add(primaryComponentBuilder.build());

        BannerTextBuilder primaryBannerTextBuilder = new BannerTextBuilder();
        primaryBannerTextBuilder.modifier = nextStepManeuverModifier;
        primaryBannerTextBuilder.text = nextStepName;
        primaryBannerTextBuilder.instruction = primaryBannerInstruction;
        primaryBannerTextBuilder.degrees = bearingAfterManeuverValue;
        primaryBannerTextBuilder.type = nextStepManeuverType;
        primaryBannerTextBuilder.components = primaryTextComponent;
        BannerText primaryBannerText = primaryBannerTextBuilder.build();

        bannerInstructionsBuilder.primary = primaryBannerText;

        // Built only when the step two ahead was looked up; nextAdvanceStep can still be null if
        // that leg had no step list.
        if (!isAtSecondNextSecondStepOfLastLeg) {
            double nextAdvanceAngle = 0;
            StepManeuver nextAdvanceStepManeuver = nextAdvanceStep != null ? nextAdvanceStep.maneuver() : null;
            String nextAdvanceStepManeuverType = nextAdvanceStep != null && nextAdvanceStepManeuver != null
                    ? nextAdvanceStepManeuver.type() : null;
            String nextAdvanceStepManeuverModifier = nextAdvanceStep != null && nextAdvanceStepManeuver != null
                    ? nextAdvanceStepManeuver.modifier() : null;
            String nextNextAdvanceStepDrivingSide = null;
            Double bearingAfterNextNextManeuver = 0d;
            String secondaryBannerInstruction = "";
            if (nextAdvanceStep != null) {
                nextNextAdvanceStepDrivingSide = nextAdvanceStep.drivingSide();
                // A null bearing from the maneuver is reset to the angle below, which is 0 when no
                // angle is computed.
                bearingAfterNextNextManeuver = nextAdvanceStepManeuver != null ? nextAdvanceStepManeuver.bearing() : null;
                secondaryBannerInstruction = nextAdvanceStep.name();
            }
            if (secondaryBannerInstruction == null) secondaryBannerInstruction = "";

            RouteTag nextAdvanceRouteTag = parseDrivingSide(nextNextAdvanceStepDrivingSide);
            // Same swap as for the primary banner, one step later: when the next step enters a
            // roundabout and the step two ahead exits it, the angle is measured between those two.
            // The secondary name and type were already read before this point, so they are not
            // affected.
            if (!TextUtils.isEmpty(nextAdvanceStepManeuverType)
                    && (nextAdvanceStepManeuverType.contentEquals("exit roundabout") || nextAdvanceStepManeuverType.contentEquals("exit rotary"))
                    && nextStep.maneuver() != null && isRoundabout(nextStep.maneuver().type())) {
                // Leaving the roundabout entered at the next step: measure from its entry to the exit
                nextNextAdvanceStep = nextAdvanceStep;
                nextAdvanceStep = nextStep;
            }
            // Both steps of the pair must exist, which means the step three ahead was found unless
            // the swap above supplied it.
            if (enableRoundaboutCalibration && nextAdvanceStep != null && nextNextAdvanceStep != null && isRoundaboutExit(nextAdvanceStepManeuverType)) {
                RoundaboutAngleResolver resolver = new RoundaboutAngleResolver(nextAdvanceStep, nextNextAdvanceStep, nextAdvanceRouteTag.label);
                nextAdvanceAngle = resolver.calculateAngle();
                nextAdvanceStepManeuverModifier = resolver.adjustModifier(nextAdvanceStepManeuverModifier);
            }
            // Same rule as for the primary banner: a positive angle wins, and a missing bearing
            // becomes 0.
            if (nextAdvanceAngle > 0) {
                bearingAfterNextNextManeuver = nextAdvanceAngle;
            } else if (bearingAfterNextNextManeuver == null) {
                bearingAfterNextNextManeuver = nextAdvanceAngle;
            }

            List secondaryTextComponent = new ArrayList<>();
            ComponentBuilder secondaryComponentBuilder = new ComponentBuilder();
            secondaryComponentBuilder.text = secondaryBannerInstruction;
            secondaryComponentBuilder.type = "text";
            secondaryTextComponent.add(secondaryComponentBuilder.build());

            BannerTextBuilder secondaryBannerTextBuilder = new BannerTextBuilder();
            secondaryBannerTextBuilder.modifier = nextAdvanceStepManeuverModifier;
            secondaryBannerTextBuilder.text = secondaryBannerInstruction;
            secondaryBannerTextBuilder.type = nextAdvanceStepManeuverType;
            secondaryBannerTextBuilder.degrees = bearingAfterNextNextManeuver;
            secondaryBannerTextBuilder.components = secondaryTextComponent;

            bannerInstructionsBuilder.secondary = secondaryBannerTextBuilder.build();
        }
        // When it is not empty, the list always holds exactly one entry.
        bannerInstructionsList.add(bannerInstructionsBuilder.build());
        return bannerInstructionsList;
    }

    /**
     * Builds the announcements spoken during a step: an optional depart announcement, followed by
     * announcements taken from the next step's maneuver voice instructions, or else from its
     * instruction text. All distances are in meters, measured from the step's end.
     */
    public final List<VoiceInstructions> buildVoiceInstructions(DirectionsRoute route, int legIndex, int stepIndex) {
        List<VoiceInstructions> voiceInstructionsList = new ArrayList<>();

        List<RouteLeg> legs = route.legs();
        if (legs == null) return voiceInstructionsList;
        List<LegStep> steps = legs.get(legIndex).steps();
        if (steps == null) return voiceInstructionsList;

        boolean isAtEndOfRoute = legIndex == legs.size() - 1 && stepIndex == steps.size() - 1;
        // Only the final step of the route gets an empty list; the last step of any other leg
        // looks ahead to the first step of the next leg.
        if (isAtEndOfRoute) return voiceInstructionsList;

        LegStep step = steps.get(stepIndex);
        if (step == null) return voiceInstructionsList;

        StepManeuver maneuver = step.maneuver();

        int nextLegIndex, nextStepIndex;
        if (stepIndex == steps.size() - 1) {
            nextLegIndex = legIndex + 1;
            nextStepIndex = 0;
        } else {
            nextLegIndex = legIndex;
            nextStepIndex = stepIndex + 1;
        }

        List<VoiceInstructions> freshVoiceInstructions = new ArrayList<>();
        double distance = step.distance();

        // After a reroute, a depart step in leg 0 announces nothing, so the depart instruction is
        // not repeated.
        boolean isFirstStepOfRoute = fromReroute && legIndex == 0;
        String maneuverType = maneuver != null ? maneuver.type() : null;
        if (!isFirstStepOfRoute && maneuver != null && "depart".equals(maneuverType)) {
            String stepInstruction = maneuver.instruction();

            double departVoiceInstructionDistance = distance;
            // A depart step with zero or negative length is announced at 5 m.
            if (departVoiceInstructionDistance <= 0) {
                departVoiceInstructionDistance = 5;
            }

            VoiceInstructionsBuilder departBuilder = new VoiceInstructionsBuilder();
            departBuilder.announcement = stepInstruction;
            departBuilder.ssmlAnnouncement = stepInstruction;
            departBuilder.distanceAlongGeometry = departVoiceInstructionDistance;
            freshVoiceInstructions.add(departBuilder.build());
        }

        List<LegStep> nextSteps = legs.get(nextLegIndex).steps();
        // Returns early with any depart announcement already collected.
        if (nextSteps == null || nextStepIndex >= nextSteps.size()) return freshVoiceInstructions;
        LegStep nextStep = nextSteps.get(nextStepIndex);
        if (nextStep == null) return freshVoiceInstructions;

        StepManeuver nextManeuver = nextStep != null ? nextStep.maneuver() : null;
        // The source is the voice instruction list on the next step's maneuver, not on the next
        // step itself.
        List<VoiceInstructions> nextVoiceInstructions = nextManeuver != null ? nextManeuver.voiceInstructions() : null;

        if (nextVoiceInstructions != null && !nextVoiceInstructions.isEmpty()) {
            for (VoiceInstructions voiceInstructions : nextVoiceInstructions) {
                String announcement = voiceInstructions.announcement();
                double stepDistance = 0d;
                if (voiceInstructions.distanceAlongGeometry() != null) {
                    stepDistance = voiceInstructions.distanceAlongGeometry();
                }

                // A non-empty unit other than "meters" is converted with TurfConversion, so that
                // every comparison below is in meters.
                if (!TextUtils.isEmpty(voiceInstructions.unit()) && !TextUtils.equals(voiceInstructions.unit(), "meters")) {
                    stepDistance = TurfConversion.convertLength(stepDistance, voiceInstructions.unit(), "meters");
                }

                // An entry is skipped when its announcement is empty, or when it lies beyond the
                // step's length and is not exactly 50. For example, with a 40 m step, an entry at
                // 50 is kept and an entry at 60 is skipped.
                if (TextUtils.isEmpty(announcement) || !(stepDistance <= distance) && (!(stepDistance == 50) || !(stepDistance > distance))) {
                    continue;
                }

                // An entry between 50 m and the step length is moved 50 m earlier, clamped to the
                // step length. With a 300 m step, 200 becomes 250 and 280 becomes 300.
                if (stepDistance > 50 && stepDistance < distance) {
                    double incrementByInMeters = 50;
                    stepDistance += incrementByInMeters;
                    if (stepDistance > distance) {
                        stepDistance = distance;
                    }
                }

                // On steps of 50 m or less, every kept entry is placed 5 m short of the step's
                // length, so a 30 m step gives 25 m.
                if (distance <= 50) {
                    stepDistance = distance - 5;
                }

                // A result of zero or less becomes 5, so a 4 m step gives 5 m instead of -1 m.
                if (stepDistance <= 0) {
                    stepDistance = 5;
                }

                VoiceInstructionsBuilder voiceBuilder = new VoiceInstructionsBuilder();
                voiceBuilder.announcement = announcement;
                voiceBuilder.ssmlAnnouncement = announcement;
                voiceBuilder.distanceAlongGeometry = stepDistance;
                freshVoiceInstructions.add(voiceBuilder.build());
            }

        } else {
            // Uses the maneuver instruction when a maneuver exists and the step name only when it
            // does not; an empty instruction adds nothing.
            String nextStepVoiceInstruction = nextManeuver != null ? nextManeuver.instruction() : nextStep.name();
            if (!TextUtils.isEmpty(nextStepVoiceInstruction)) {
                // The default is 50 m. Steps of 50 m or less use their length minus 5, and a
                // result of zero or less becomes the smaller of the length and 3. For example, a 3
                // m step gives 3 and a 0 m step gives 0.
                double nextStepVoiceInstructionDistance = 50;

                if (distance <= 50) {
                    nextStepVoiceInstructionDistance = distance - 5;
                }

                if (nextStepVoiceInstructionDistance <= 0) {
                    nextStepVoiceInstructionDistance = Math.min(distance, 3);
                }

                VoiceInstructionsBuilder voiceBuilder = new VoiceInstructionsBuilder();
                voiceBuilder.announcement = nextStepVoiceInstruction;
                voiceBuilder.ssmlAnnouncement = nextStepVoiceInstruction;
                voiceBuilder.distanceAlongGeometry = nextStepVoiceInstructionDistance;
                freshVoiceInstructions.add(voiceBuilder.build());
                voiceInstructionsList = freshVoiceInstructions;
                return voiceInstructionsList;
            }
        }
        return freshVoiceInstructions;

    }
}
