/*
 * Gson factory for the directions models: gives each model type its type adapter, bound to the
 * Gson that asks, and declines every other type by returning null. The first matching class wins,
 * in the same order as the navigation core's ModelTypeAdapterFactory. DirectionsJsonObject.toJson
 * and the fromJson methods of the models parse and write through it.
 */
package ai.garvevel.kits.directions;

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
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public final class DirectionsAdapterFactory implements TypeAdapterFactory {

    public static TypeAdapterFactory create() {
        return new DirectionsAdapterFactory();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        if (BannerComponents.class.isAssignableFrom(rawType)) {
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
        } else if (VoiceInstructions.class.isAssignableFrom(rawType)) {
            return (TypeAdapter) new VoiceInstructionsTypeAdapter(gson);
        }
        return null;
    }
}
