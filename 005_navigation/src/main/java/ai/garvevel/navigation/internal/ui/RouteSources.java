/*
 * Holds the result of resolving route sources: a primary and a secondary source, each possibly
 * null, and a possible IllegalStateException. RouteRequestTask builds its source list from the two
 * sources.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.RouteSource;

import androidx.annotation.Nullable;

public final class RouteSources {

    @Nullable
    public final RouteSource primarySource;

    @Nullable
    public final RouteSource secondarySource;

    @Nullable
    public final IllegalStateException error;

    public RouteSources(
            @Nullable RouteSource primarySource,
            @Nullable RouteSource secondarySource,
            @Nullable IllegalStateException error) {
        this.primarySource = primarySource;
        this.secondarySource = secondarySource;
        this.error = error;
    }
}
