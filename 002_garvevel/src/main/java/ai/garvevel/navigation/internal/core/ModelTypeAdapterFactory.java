/*
 * Gson type adapter factory that returns a dedicated adapter for each directions model type and
 * null for any other type. The requested type is reduced to its raw class and tested against the
 * model classes one after another. The first match creates a new adapter bound to the Gson that is
 * asking. Returning null is how a Gson factory declines a type, so Gson then asks its other
 * registered factories or falls back to reflection.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.DirectionsError;
import ai.garvevel.kits.directions.models.DirectionsErrorTypeAdapter;
import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsResponseTypeAdapter;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.DirectionsRouteTypeAdapter;
import ai.garvevel.kits.directions.models.IntersectionLanes;
import ai.garvevel.kits.directions.models.IntersectionLanesTypeAdapter;
import ai.garvevel.kits.directions.models.LegAnnotation;
import ai.garvevel.kits.directions.models.LegAnnotationTypeAdapter;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.LegStepTypeAdapter;
import ai.garvevel.kits.directions.models.RoadInfo;
import ai.garvevel.kits.directions.models.RoadInfoMaxSpeed;
import ai.garvevel.kits.directions.models.RoadInfoMaxSpeedTypeAdapter;
import ai.garvevel.kits.directions.models.RoadInfoTruckRoute;
import ai.garvevel.kits.directions.models.RoadInfoTruckRouteTypeAdapter;
import ai.garvevel.kits.directions.models.RoadInfoTypeAdapter;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.RouteLegTypeAdapter;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RouteRequestParamsTypeAdapter;
import ai.garvevel.kits.directions.models.StepIntersection;
import ai.garvevel.kits.directions.models.StepIntersectionTypeAdapter;
import ai.garvevel.kits.directions.models.StepManeuver;
import ai.garvevel.kits.directions.models.StepManeuverTypeAdapter;
import ai.garvevel.kits.directions.models.instruction.BannerComponents;
import ai.garvevel.kits.directions.models.instruction.BannerComponentsTypeAdapter;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.BannerInstructionsTypeAdapter;
import ai.garvevel.kits.directions.models.instruction.BannerText;
import ai.garvevel.kits.directions.models.instruction.BannerTextTypeAdapter;
import ai.garvevel.kits.directions.models.instruction.BannerView;
import ai.garvevel.kits.directions.models.instruction.BannerViewTypeAdapter;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructionsTypeAdapter;
import ai.garvevel.kits.directions.models.literals.Coordinate;
import ai.garvevel.kits.directions.models.literals.CoordinateTypeAdapter;
import ai.garvevel.kits.directions.models.literals.RoadShield;
import ai.garvevel.kits.directions.models.literals.RoadShieldTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Has effect only when registered on the GsonBuilder whose Gson parses these models. Gson calls
 * create once for each type it has not yet cached.
 */
public final class ModelTypeAdapterFactory extends BaseTypeAdapterFactory {
   @Override
   public TypeAdapter create(Gson gson, TypeToken type) {
      // Generic arguments are dropped, so a List of some model yields List and falls through to
      // null. Gson's collection handling then asks for the element type separately, which calls
      // this factory again.
      Class rawType = type.getRawType();
      // isAssignableFrom matches the listed class and also any subclass or implementation of it. A
      // concrete subtype of BannerComponents therefore also receives BannerComponentsTypeAdapter.
      if (BannerComponents.class.isAssignableFrom(rawType)) {
         // Each adapter receives the Gson that requested it, so any lookups it makes go through
         // the same configuration and factories.
         return (TypeAdapter) new BannerComponentsTypeAdapter(gson);
      } else if (BannerInstructions.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new BannerInstructionsTypeAdapter(gson);
      } else if (BannerText.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new BannerTextTypeAdapter(gson);
      } else if (BannerView.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new BannerViewTypeAdapter(gson);
      } else if (Coordinate.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new CoordinateTypeAdapter(gson);
      } else if (DirectionsError.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new DirectionsErrorTypeAdapter(gson);
      } else if (DirectionsResponse.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new DirectionsResponseTypeAdapter(gson);
      } else if (DirectionsRoute.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new DirectionsRouteTypeAdapter(gson);
      } else if (IntersectionLanes.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new IntersectionLanesTypeAdapter(gson);
      } else if (LegAnnotation.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new LegAnnotationTypeAdapter(gson);
      } else if (LegStep.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new LegStepTypeAdapter(gson);
      } else if (RoadInfo.class.isAssignableFrom(rawType)) {
         // Branches are tested in order and the first match wins. If one listed type were a
         // subtype of another, moving its branch below its supertype's branch would change which
         // adapter it receives.
         return (TypeAdapter) new RoadInfoTypeAdapter(gson);
      } else if (RoadInfoMaxSpeed.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new RoadInfoMaxSpeedTypeAdapter(gson);
      } else if (RoadInfoTruckRoute.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new RoadInfoTruckRouteTypeAdapter(gson);
      } else if (RoadShield.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new RoadShieldTypeAdapter(gson);
      } else if (RouteLeg.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new RouteLegTypeAdapter(gson);
      } else if (RouteRequestParams.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new RouteRequestParamsTypeAdapter(gson);
      } else if (StepIntersection.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new StepIntersectionTypeAdapter(gson);
      } else if (StepManeuver.class.isAssignableFrom(rawType)) {
         return (TypeAdapter) new StepManeuverTypeAdapter(gson);
      } else {
         // Any type not matched above, including primitives and String, gets null and is left to
         // Gson's other factories.
         return VoiceInstructions.class.isAssignableFrom(rawType) ? (TypeAdapter) new VoiceInstructionsTypeAdapter(gson) : null;
      }
   }
}
