/*
 * Builds DirectionsResponse values. The public fields hold the state between calls; the adapter
 * sets errorMessage directly, the other values also have setters. Every field may stay null.
 */
package ai.garvevel.kits.directions.models;

import java.util.List;

public final class DirectionsResponseBuilder extends DirectionsResponse.Builder {
    public String code;
    public String errorMessage;
    public List<DirectionsRoute> routes;

    public DirectionsResponseBuilder() {
    }

    public DirectionsResponseBuilder(DirectionsResponse source) {
        this.code = source.code();
        this.errorMessage = source.message();
        this.routes = source.routes();
    }

    @Override
    public DirectionsResponse.Builder code(String code) {
        this.code = code;
        return this;
    }

    @Override
    public DirectionsResponse.Builder routes(List<DirectionsRoute> routes) {
        this.routes = routes;
        return this;
    }

    @Override
    public DirectionsResponse build() {
        return new AutoValue_DirectionsResponse(this.code, this.errorMessage, this.routes);
    }
}
