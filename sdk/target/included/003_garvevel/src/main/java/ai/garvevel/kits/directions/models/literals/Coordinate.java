/*
 * Public face of the coordinate value type. Abstract accessors declare the fields, builder and
 * toBuilder create and copy instances, and typeAdapter returns the Gson adapter that reads and
 * writes it. fromJson parses a string with a fresh Gson that has the directions adapter factory
 * registered.
 */
package ai.garvevel.kits.directions.models.literals;

import ai.garvevel.kits.directions.DirectionsAdapterFactory;
import ai.garvevel.kits.directions.models.DirectionsJsonObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;

/**
 * A coordinate with an optional name.
 */
@AutoValue
public abstract class Coordinate extends DirectionsJsonObject {

    /**
     * Latitude
     *
     * @return latitude
     */
    @NonNull
    public abstract Double latitude();

    /**
     * Longitude
     *
     * @return longitude
     */
    @NonNull
    public abstract Double longitude();

    /**
     * The name of this coordinate
     *
     * @return name
     */
    @Nullable
    public abstract String name();

    public abstract Builder toBuilder();

    /**
     * @return a builder instance
     */
    public static Builder builder() {
        // Returns an empty builder; build throws IllegalStateException unless latitude and
        // longitude have both been set.
        return new $AutoValue_Coordinate.Builder();
    }

    /**
     * @param json JSON string to parse
     * @return Coordinate
     */
    public static Coordinate fromJson(@NonNull String json) {
        // Builds a new Gson instance on every call, registering the factory before create so
        // Coordinate is resolved through it.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(DirectionsAdapterFactory.create());
        return gsonBuilder.create().fromJson(json, Coordinate.class);
    }

    public static TypeAdapter<Coordinate> typeAdapter(Gson gson) {
        // Each call creates a new adapter with its own empty cache of field adapters.
        return new AutoValue_Coordinate.GsonTypeAdapter(gson);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Setting null throws NullPointerException at once; the longitude setter behaves the same
         * way.
         */
        public abstract Builder latitude(Double value);

        public abstract Builder longitude(Double value);

        public abstract Builder name(String value);

        public abstract Coordinate build();
    }
}
