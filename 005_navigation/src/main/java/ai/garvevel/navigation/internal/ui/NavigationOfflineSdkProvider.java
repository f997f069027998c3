/*
 * Supplies the offline navigation SDK by asking NBNavigation's static accessor on each call, so
 * callers get whatever instance it holds at that moment.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.core.offline.OfflineSdkProvider;
import ai.garvevel.navigation.ui.NBNavigation;

/** Supplies NBNavigation's internal offline SDK. */
public final class NavigationOfflineSdkProvider implements OfflineSdkProvider {

  @Override
  public final OfflineNavigationSdk currentSdk() {
    return NBNavigation.internalGetOfflineNavigationSdk();
  }
}
