/*
 * Records one failed route attempt, holding an originSource, a targetSource and the
 * IllegalStateException raised for it.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.navigation.core.offline.RouteSource;

public final class RouteSourceFailure {
    public final RouteSource originSource;
    public final RouteSource targetSource;
    public final IllegalStateException error;

    public RouteSourceFailure(RouteSource originSource, RouteSource targetSource, IllegalStateException error) {
        this.originSource = originSource;
        this.targetSource = targetSource;
        this.error = error;
    }
}
