/*
 * Public face of the road shield value type, which has an optional image URL and label. Instances
 * are created through builder or toBuilder and serialized by the adapter that typeAdapter returns,
 * with image_url as the JSON key for the URL.
 */
package ai.garvevel.kits.directions.models.literals;

import ai.garvevel.kits.directions.models.DirectionsJsonObject;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * A road shield representation.
 */
@AutoValue
public abstract class RoadShield extends DirectionsJsonObject {

    /**
     * Return a url of shield image.
     *
     * @return image url.
     */
    @SerializedName("image_url")
    @Nullable
    public abstract String imageUrl();

    /**
     * Return a label of shield image.
     *
     * @return label
     */
    @Nullable
    public abstract String label();

    public abstract Builder toBuilder();

    /**
     * @return a builder instance
     */
    public static Builder builder() {
        // Returns an empty builder; build succeeds even when no field is set.
        return new $AutoValue_RoadShield.Builder();
    }

    public static TypeAdapter<RoadShield> typeAdapter(Gson gson) {
        // Each call creates a new adapter with its own lazily filled String adapter cache.
        return new AutoValue_RoadShield.GsonTypeAdapter(gson);
    }

    /**
     * The builder
     */
    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Accepts null, which leaves the field null or resets it to null.
         */
        public abstract Builder imageUrl(String value);

        public abstract Builder label(String value);

        public abstract RoadShield build();
    }
}
