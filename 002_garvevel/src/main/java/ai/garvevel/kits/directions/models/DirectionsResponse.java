/*
 * The whole answer of the routing service: a status code, an error message when the request
 * failed, and the routes found. fromJson parses it with the directions type adapters; toBuilder
 * gives a DirectionsResponseBuilder to change it.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.DirectionsAdapterFactory;

import com.google.gson.GsonBuilder;

import java.util.List;

public abstract class DirectionsResponse extends DirectionsJsonObject {

    /**
     * The status, e.g. "Ok"; JSON key "status".
     */
    public abstract String code();

    /**
     * The error text; JSON key "error_message".
     */
    public abstract String message();

    public abstract List<DirectionsRoute> routes();

    public abstract Builder toBuilder();

    public static DirectionsResponse fromJson(String json) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(DirectionsAdapterFactory.create());
        return gsonBuilder.create().fromJson(json, DirectionsResponse.class);
    }

    public abstract static class Builder {
        public abstract Builder code(String code);

        public abstract Builder routes(List<DirectionsRoute> routes);

        public abstract DirectionsResponse build();
    }
}
