package ai.garvevel.navigation.core.navigation;

import android.os.Binder;

/**
 * Binder returned by NavigationService.onBind; clients in the same process reach the service
 * through getService.
 */
public class NavigationBinder extends Binder {
    private final NavigationService service;

    public NavigationBinder(NavigationService service) {
        this.service = service;
    }

    public NavigationService getService() {
        return service;
    }
}
