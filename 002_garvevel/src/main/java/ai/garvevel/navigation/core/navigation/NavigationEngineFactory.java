/*
 * Holds the pluggable engines of a navigation session, each replaceable through GarvevelNav:
 * camera (SimpleCamera), snapping (SnapToStepRoute, onto the current and upcoming steps), off-route
 * detection (OffRouteDecisionEngineNative with the US city and highway profiles, which falls back
 * to its Java engine when the native library is missing), sensor fusion (StaticSensorFusionEngine
 * with no sensors, so lost fixes are bridged by dead reckoning) and faster route (none until one
 * is set).
 */
package ai.garvevel.navigation.core.navigation;

import ai.garvevel.navigation.core.fasterroute.FasterRoute;
import ai.garvevel.navigation.core.location.fusion.SensorFusionEngine;
import ai.garvevel.navigation.core.navigation.camera.Camera;
import ai.garvevel.navigation.core.navigation.camera.SimpleCamera;
import ai.garvevel.navigation.core.offroute.OffRoute;
import ai.garvevel.navigation.core.offroute.OffRouteDecisionEngineNative;
import ai.garvevel.navigation.core.offroute.RegionProfiles;
import ai.garvevel.navigation.core.snap.Snap;
import ai.garvevel.navigation.internal.core.SnapToStepRoute;
import ai.garvevel.navigation.internal.core.StaticSensorFusionEngine;

import android.content.Context;

class NavigationEngineFactory {

    private Camera cameraEngine;
    private Snap snapEngine;
    private OffRoute offRouteEngine;
    private FasterRoute fasterRouteEngine;
    private SensorFusionEngine sensorFusionEngine;

    /**
     * None of the default engines needs the context.
     */
    NavigationEngineFactory(Context context, NavEngineConfig config) {
        cameraEngine = new SimpleCamera();
        snapEngine = new SnapToStepRoute();
        offRouteEngine = new OffRouteDecisionEngineNative(RegionProfiles.US_CITY, RegionProfiles.US_HIGHWAY, config);
        sensorFusionEngine = new StaticSensorFusionEngine(false, false);
    }

    Camera retrieveCameraEngine() {
        return cameraEngine;
    }

    void updateCameraEngine(Camera cameraEngine) {
        if (cameraEngine != null) {
            this.cameraEngine = cameraEngine;
        }
    }

    Snap retrieveSnapEngine() {
        return snapEngine;
    }

    void updateSnapEngine(Snap snapEngine) {
        if (snapEngine != null) {
            this.snapEngine = snapEngine;
        }
    }

    OffRoute retrieveOffRouteEngine() {
        return offRouteEngine;
    }

    /**
     * The engine being replaced is closed first.
     */
    void updateOffRouteEngine(OffRoute offRouteEngine) {
        if (offRouteEngine != null && offRouteEngine != this.offRouteEngine) {
            this.offRouteEngine.close();
            this.offRouteEngine = offRouteEngine;
        }
    }

    FasterRoute retrieveFasterRouteEngine() {
        return fasterRouteEngine;
    }

    void updateFasterRouteEngine(FasterRoute fasterRouteEngine) {
        if (fasterRouteEngine != null) {
            this.fasterRouteEngine = fasterRouteEngine;
        }
    }

    SensorFusionEngine retrieveSensorFusionLocationEngine() {
        return sensorFusionEngine;
    }

    void updateSensorFusionEngine(SensorFusionEngine sensorFusionEngine) {
        if (sensorFusionEngine != null) {
            this.sensorFusionEngine = sensorFusionEngine;
        }
    }
}
