package ai.garvevel.navigation.ui;

import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.navigation.core.navigation.NavigationService;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The navigation screen as a host opens it: NavigationLauncher.startNavigation from an activity,
 * then the GarvevelNavActivity that the launcher starts, with the NavigationService the session
 * binds to. Time passes through {@link #drive(Duration)}.
 */
public final class NavigationScreen {
    private final ActivityController<GarvevelNavActivity> controller;
    private final NavigationService service;

    private NavigationScreen(ActivityController<GarvevelNavActivity> controller, NavigationService service) {
        this.controller = controller;
        this.service = service;
    }

    public static NavigationScreen launch(NavLauncherConfig config) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NavigationService service = SessionFixture.bindableService();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationLauncher.startNavigation(host, config);
        Intent started = shadowOf(host).getNextStartedActivity();
        return new NavigationScreen(Robolectric.buildActivity(GarvevelNavActivity.class, started).setup(), service);
    }

    public void drive(Duration duration) {
        SessionFixture.drive(service, duration);
    }

    /** The activity on screen now: a new instance when the night mode changed. */
    public GarvevelNavActivity activity() {
        return controller.get();
    }

    public <T extends View> T view(int id) {
        return activity().findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public void close() {
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }
}
