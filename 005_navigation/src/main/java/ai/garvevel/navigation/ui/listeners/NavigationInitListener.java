package ai.garvevel.navigation.ui.listeners;

import ai.garvevel.navigation.core.navigation.GarvevelNav;

/**
 * Told when the navigation instance of the view has been created.
 */
public interface NavigationInitListener {

    void onNavigationInit(GarvevelNav garvevelNav);
}
