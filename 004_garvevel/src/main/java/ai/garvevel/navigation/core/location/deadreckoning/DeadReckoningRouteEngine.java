/*
 * Supplies substitute locations along the route while GPS is lost. checkLocation passes real fixes
 * to GarveVelDeadReckoningRouteChecker, which calls onGpsOff or onGpsRecovered. On loss,
 * startDeadReckoning builds locations ahead of the last fix from the navigator's route and starts
 * a dispatcher that feeds the LocationUpdater. The route dispatcher asks for more through
 * onCollectionNextStepData, and run appends the next batch to both the dispatcher and
 * mockedLocations. stopDeadReckoning cancels the checker callbacks and stops the dispatcher.
 */
package ai.garvevel.navigation.core.location.deadreckoning;

import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.location.DeadReckoningLocationDispatcher;
import ai.garvevel.navigation.core.location.ISimulateLocation;
import ai.garvevel.navigation.core.location.fusion.SensorFusionEngine;
import ai.garvevel.navigation.core.location.fusion.SensorFusionLocationDispatcher;
import ai.garvevel.navigation.core.location.reckoning.IGarveVelDeadReckoningRoute;
import ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteChecker;
import ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteConverter;
import ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteLocationDispatcher;
import ai.garvevel.navigation.core.navigation.LocationUpdater;
import ai.garvevel.navigation.core.navigator.NBNavigator;
import ai.garvevel.navigation.core.utils.LogUtil;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import java.util.List;

public class DeadReckoningRouteEngine implements IGarveVelDeadReckoningRoute,
        GarveVelDeadReckoningRouteLocationDispatcher.ICollectionNextStepData, GarveVelDeadReckoningRouteChecker.ILocationChecker
{

    private final Handler handler = new Handler();
    private final NBNavigator navigator;
    private final LocationUpdater locationUpdater;
    private final GarveVelDeadReckoningRouteChecker deadReckoningRouteChecker;
    public static final Integer MIN_SPEED_ACCURACY = 10;
    /**
     * Passed to each converter that startDeadReckoning creates.
     */
    public static final Integer DEAD_RECKONING_DELAY = 1000;
    private final boolean useDeadReckoning;
    private List<Location> mockedLocations;
    private final boolean isSimulateLocationEngin;
    private DeadReckoningLocationDispatcher dispatcher;
    private SensorFusionEngine sensorFusionEngine;
    private GarveVelDeadReckoningRouteConverter deadReckoningRouteConverter;

    public DeadReckoningRouteEngine(Context context, NBNavigator navigator, LocationUpdater locationUpdater, SensorFusionEngine sensorFusionEngine) {
        this.navigator = navigator;
        this.locationUpdater = locationUpdater;
        this.useDeadReckoning = DebugTools.useDeadReckoningRoute(context);
        this.isSimulateLocationEngin = locationUpdater.getLocationEngine() instanceof ISimulateLocation;
        deadReckoningRouteChecker = new GarveVelDeadReckoningRouteChecker(context, this, sensorFusionEngine);
        this.sensorFusionEngine = sensorFusionEngine;
    }

    /**
     * Any running dispatcher is stopped first, so two never feed the LocationUpdater together. The
     * choice is made again at each GPS loss, so turning sensor location on or off takes effect at
     * the next loss.
     */
    private DeadReckoningLocationDispatcher obtainDispatcher() {
        if (dispatcher != null) {
            dispatcher.stop();
        }
        if (sensorFusionEngine != null && sensorFusionEngine.isSensorLocationEnabled()) {
            dispatcher = new SensorFusionLocationDispatcher(locationUpdater, sensorFusionEngine);
        } else {
            dispatcher = new GarveVelDeadReckoningRouteLocationDispatcher(mockedLocations, locationUpdater, this);
        }
        return dispatcher;
    }

    @Override
    public void startDeadReckoning(Location lastLocation) {
        LogUtil.w("GPS111", "DeadReckoningRouteEngine startDeadReckoning speed: " + lastLocation.getSpeed());
        // A new converter is built for every loss, starting from the last real location; run later
        // draws further batches from this converter.
        deadReckoningRouteConverter = new GarveVelDeadReckoningRouteConverter(navigator, lastLocation,DEAD_RECKONING_DELAY);
        mockedLocations = deadReckoningRouteConverter.toLocations(true);
        // When toLocations(true) yields one location or none, the plain toLocations() batch is
        // appended so that there is something to dispatch.
        if(mockedLocations.size() <=1){
            mockedLocations.addAll(deadReckoningRouteConverter.toLocations());
        }
        if (mockedLocations != null && !mockedLocations.isEmpty()) {
            LogUtil.w("GPS111", "startDeadReckoning start");
            dispatcher = obtainDispatcher();
            dispatcher.start();
            return;
        }
        // No locations could be produced, so any running dispatcher is stopped and the engine
        // falls back to a full stop.
        if (dispatcher != null) {
            dispatcher.stop();
        }
        LogUtil.w("GPS111", "DeadReckoningRouteEngine call stopDeadReckoning1");
        stopDeadReckoning();
    }


    @Override
    public void stopDeadReckoning() {
        LogUtil.w("GPS111", "DeadReckoningRouteEngine stopDeadReckoning");
        handler.removeCallbacksAndMessages(null);
        // The checker's pending callbacks are cancelled along with this engine's handler, so no
        // queued check fires after stopping.
        deadReckoningRouteChecker.removeCallBack();
        if (dispatcher != null) {
            dispatcher.stop();
        }
    }

    @Override
    public void checkLocation(Location location) {
        LogUtil.w("GPS111", "checkLocation \uFF1A" + location.getSpeed() + ",getAccuracy:" + location.getAccuracy());
        if (!useDeadReckoning) {
            LogUtil.w("GPS111", "useDeadReckoning \uFF1A " + useDeadReckoning);
            return;
        }
        LogUtil.w("GPS111", "location.getProvider() \uFF1A" + location.getProvider());
        // Locations tagged with the converter's class name as provider are this engine's own
        // output coming back through the updater; returning here keeps them from reaching the
        // checker as if they were live fixes.
        if (GarveVelDeadReckoningRouteConverter.class.getName().equals(location.getProvider())) {
            return;
        }
        deadReckoningRouteChecker.checkLive(location);
    }

    /**
     * Depends on startDeadReckoning having set deadReckoningRouteConverter, dispatcher and
     * mockedLocations. When a batch is empty on a multi-leg route, the converter is asked once
     * more; otherwise nothing is added and the dispatcher gets no further locations.
     */
    public void run() {
        List<Location> locations = deadReckoningRouteConverter.toLocations();
        if (locations.isEmpty()){
            if (deadReckoningRouteConverter.isMultiLegRoute()){
                locations = deadReckoningRouteConverter.toLocations();
            }else {
                return;
            }
        }
        dispatcher.add(locations);
        mockedLocations.addAll(locations);
    }

    @Override
    public void onCollectionNextStepData() {
        run();
    }

    @Override
    public void onGpsOff(Location lastLocation) {
        LogUtil.w("GPS111", "DeadReckoningRouteEngine startDeadReckoning");
        startDeadReckoning(lastLocation);
    }

    @Override
    public void onGpsRecovered() {
        stopDeadReckoning();
    }
}
