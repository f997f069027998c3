/*
 * Mutable holder that lets callers share and swap a single LocationEngine reference.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.location.engine.LocationEngine;

/**
 * Holds the location engine.
 */
public final class LocationEngineHolder {

    public LocationEngine locationEngine;

}
