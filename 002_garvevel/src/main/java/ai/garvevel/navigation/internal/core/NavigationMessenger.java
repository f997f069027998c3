/*
 * Where location fixes are sent: the handler whose thread processes them, the session they belong
 * to, and the navigation state that thread keeps, which dead reckoning predicts from.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.navigation.GarvevelNav;

import android.os.Handler;

public abstract class NavigationMessenger {
    public final Handler handler;
    public final GarvevelNav navigation;
    public final NavigationState options;

    protected NavigationMessenger(Handler handler, GarvevelNav navigation, NavigationState options) {
        this.handler = handler;
        this.navigation = navigation;
        this.options = options;
    }
}
