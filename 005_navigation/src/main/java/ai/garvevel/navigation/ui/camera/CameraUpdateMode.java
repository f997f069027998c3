package ai.garvevel.navigation.ui.camera;

/**
 * How a {@link NavigationCameraUpdate} meets camera tracking: DEFAULT applies only while the
 * camera is not tracking, OVERRIDE stops tracking and applies.
 */
public enum CameraUpdateMode {
    DEFAULT,
    OVERRIDE
}
