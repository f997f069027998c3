/*
 * Creates one GarveVelNavigation when the class loads and exposes it statically for shared use.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.event.GarveVelNavigation;

/**
 * Holds the shared GarveVelNavigation instance.
 */
public abstract class NavigationHolder {
    public static final GarveVelNavigation navigation = new GarveVelNavigation();
}
