/*
 * An error reported by the routing service, a code and a message.
 */
package ai.garvevel.kits.directions.models;

public abstract class DirectionsError extends DirectionsJsonObject {

    public abstract String code();

    public abstract String message();

    public static Builder builder() {
        return new $AutoValue_DirectionsError.Builder();
    }

    public abstract static class Builder {
        public abstract Builder code(String code);

        public abstract Builder message(String message);

        public abstract DirectionsError build();
    }
}
