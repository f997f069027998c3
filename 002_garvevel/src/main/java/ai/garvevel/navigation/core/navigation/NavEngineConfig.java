/*
 * Settings of a navigation session: which engines run (snapping, off-route, faster route, sensor
 * fusion), their thresholds, camera limits and the snap-to-road parallel-road detector. Instances
 * are immutable; builder() starts from the defaults in NavigationConstants and toBuilder() from an
 * existing configuration. Two configurations are equal when every setting is equal.
 */
package ai.garvevel.navigation.core.navigation;

import java.util.Arrays;

/**
 * Every setting lives in a private non-final field, and only Builder writes to it, through its own
 * draft instance. Each instance that escapes is a fresh copy that no builder holds, so nothing
 * writes to it again. A new setting needs four edits: a field, a line in the copy constructor, an
 * entry in values() and a builder setter. Without values() it drops out of equals, hashCode and
 * toString. Without the copy constructor line, build() and toBuilder() quietly reset it to its
 * default.
 */
public final class NavEngineConfig {

    /**
     * Seconds of dead reckoning allowed for in the off-route radius.
     */
    static final double DEAD_RECKONING_TIME_INTERVAL = 1.0d;

    /**
     * The field initializers hold the defaults. Java runs them before any constructor body,
     * including the copy constructor's. So a field the copy constructor forgets still gets its
     * default, not the source's value, with no error. Keep each new field's initializer pointing
     * at its NavigationConstants default, as these do.
     */
    private boolean defaultMilestonesEnabled = true;
    private boolean snapToRoute = true;
    private boolean enableOffRouteDetection = true;
    private boolean enableFasterRouteDetection = false;
    private boolean manuallyEndNavigationUponCompletion = false;
    private boolean isDebugLoggingEnabled = false;
    private boolean dynamicReroutingTolerance = true;
    private boolean isEnhancedReroute = true;
    private boolean isFromNavigationUi = false;
    private boolean enableSwitchingRouteInSimulation = true;
    private boolean useSensorLocation = false;
    private boolean enableStoppingDetection = true;
    private boolean enableSnapDistanceTracker = true;
    /**
     * The turn, maneuver-zone and intermediate-state limits come straight from NavigationConstants
     * with no narrowing. Their type here (float, float, int) must match the builder setters and
     * getters further down.
     */
    private float maxTurnCompletionOffset = NavigationConstants.MAXIMUM_ALLOWED_DEGREE_OFFSET_FOR_TURN_COMPLETION;
    private float maneuverZoneRadius = NavigationConstants.MANEUVER_ZONE_RADIUS;
    private int maxIntermediateState = NavigationConstants.MAX_INTERMEDIATE_STATE;
    /**
     * The (float) cast narrows a double constant to the nearest float. For example, 0.1 would be
     * stored as 0.100000001490116..., so the getter need not be == to the double constant it came
     * from. The same narrowing applies to the snap distance, arrival and rerouting distance fields
     * below.
     */
    private float maximumDistanceOffRoute = (float) NavigationConstants.MAXIMUM_DISTANCE_BEFORE_OFF_ROUTE;
    private float maxManipulatedCourseAngle = NavigationConstants.MAX_MANIPULATED_COURSE_ANGLE;
    private float userLocationSnapDistance = (float) NavigationConstants.USER_LOCATION_SNAPPING_DISTANCE;
    private int secondsBeforeReroute = NavigationConstants.SECONDS_BEFORE_REROUTE;
    private float metersRemainingTillArrival = (float) NavigationConstants.METERS_REMAINING_TILL_ARRIVAL;
    private float minimumDistanceBeforeRerouting = (float) NavigationConstants.MINIMUM_DISTANCE_BEFORE_REROUTING;
    /**
     * This is the one long-typed setting. It is boxed as Long in values(), so it only compares
     * equal to another Long, and the builder setter takes a long to match.
     */
    private long minimumDurationBeforeRerouting = NavigationConstants.MINIMUM_DURATION_BEFORE_REROUTING;
    private float minDistanceToReenableReroutingAfterArrivalMeters = NavigationConstants.REROUTING_REENABLE_MIN_DISTANCE_AFTER_ARRIVAL_METERS;
    private int roundingIncrement = NavigationConstants.ROUNDING_INCREMENT_FIFTY;
    /**
     * The time format starts at NavigationTimeFormat.NONE_SPECIFIED and is kept as a plain int.
     * The builder does not check later values against the NavigationTimeFormat constants.
     */
    private int timeFormatType = NavigationTimeFormat.NONE_SPECIFIED;
    private int locationAcceptableAccuracyInMetersThreshold = NavigationConstants.ONE_HUNDRED_METER_ACCEPTABLE_ACCURACY_THRESHOLD;
    private float maxNavCameraTilt = NavigationConstants.MAX_NAV_CAMERA_TILT;
    private float minNavCameraTilt = NavigationConstants.MIN_NAV_CAMERA_TILT;
    private float maxNavCameraZoom = NavigationConstants.MAX_NAV_CAMERA_ZOOM;
    private float minNavCameraZoom = NavigationConstants.MIN_NAV_CAMERA_ZOOM;
    /**
     * The default comes from the class's own DEAD_RECKONING_TIME_INTERVAL, 1.0, not from
     * NavigationConstants. Setting this field through the builder leaves that static constant at
     * 1.0. Code that reads the constant directly will not see a configured value; only this getter
     * will.
     */
    private double deadReckoningTimeInterval = DEAD_RECKONING_TIME_INTERVAL;
    private double minimumDistanceTraveledAway = NavigationConstants.METERS_TRAVELED_AWAY;
    private double maxIntersectionAreaDistance = NavigationConstants.MAX_INTERSECTION_AREA_DISTANCE;
    private double minimumDistanceBetweenRecordedLocations = NavigationConstants.MINIMUM_DISTANCE_BETWEEN_LOCATIONS;
    /**
     * The snap-to-road fields from here on default to NavigationConstants values. Their names show
     * they come in groups: detector switches, request pacing, path-point bounds, observation
     * thresholds, geometry comparison and trend detection. No code in this class links any of
     * them; each is stored and compared on its own.
     */
    private boolean enableRoadNetworkDetector = NavigationConstants.DEFAULT_ENABLE_CPP_OFF_ROUTE_DETECTOR;
    private boolean enableSnapToRoadParallelRoadDetection = NavigationConstants.DEFAULT_ENABLE_SNAP_TO_ROAD_PARALLEL_ROAD_DETECTION;
    private double snapToRoadRequestInterval = NavigationConstants.DEFAULT_SNAP_TO_ROAD_REQUEST_INTERVAL;
    private int snapToRoadMinimumPathPoints = NavigationConstants.DEFAULT_SNAP_TO_ROAD_MINIMUM_PATH_POINTS;
    private int snapToRoadMaximumPathPoints = NavigationConstants.DEFAULT_SNAP_TO_ROAD_MAXIMUM_PATH_POINTS;
    private double snapToRoadObservationDistanceThreshold = NavigationConstants.DEFAULT_SNAP_TO_ROAD_OBSERVATION_DISTANCE_THRESHOLD;
    private double snapToRoadObservationExitDistanceThreshold = NavigationConstants.DEFAULT_SNAP_TO_ROAD_OBSERVATION_EXIT_DISTANCE_THRESHOLD;
    private double snapToRoadObservationHoldSeconds = NavigationConstants.DEFAULT_SNAP_TO_ROAD_OBSERVATION_HOLD_SECONDS;
    private double snapToRoadComparisonLength = NavigationConstants.DEFAULT_SNAP_TO_ROAD_COMPARISON_LENGTH;
    private double snapToRoadGeometryMismatchThreshold = NavigationConstants.DEFAULT_SNAP_TO_ROAD_GEOMETRY_MISMATCH_THRESHOLD;
    private double snapToRoadMinimumComparableGeometryLength = NavigationConstants.DEFAULT_SNAP_TO_ROAD_MINIMUM_COMPARABLE_GEOMETRY_LENGTH;
    private boolean snapToRoadIncludeDestinationParameter = NavigationConstants.DEFAULT_SNAP_TO_ROAD_INCLUDE_DESTINATION_PARAMETER;
    /**
     * This is the only reference-typed setting. The copy constructor copies the reference, and
     * because String is immutable every copy stays independent. A null set through the builder is
     * kept as is. Arrays.equals treats two nulls as equal, Arrays.hashCode counts null as 0 and
     * toString prints it as null.
     */
    private String snapToRoadRerouteReason = NavigationConstants.DEFAULT_SNAP_TO_ROAD_REROUTE_REASON;
    private boolean enableSnapToRoadTrendDetector = NavigationConstants.DEFAULT_ENABLE_SNAP_TO_ROAD_TREND_DETECTOR;
    private double snapToRoadTrendDistanceFloor = NavigationConstants.DEFAULT_SNAP_TO_ROAD_TREND_DISTANCE_FLOOR;
    private double snapToRoadTrendMinDeltaFromBaseline = NavigationConstants.DEFAULT_SNAP_TO_ROAD_TREND_MIN_DELTA_FROM_BASELINE;
    private double snapToRoadTrendPlateauStdThreshold = NavigationConstants.DEFAULT_SNAP_TO_ROAD_TREND_PLATEAU_STD_THRESHOLD;
    private double snapToRoadTrendPlateauConfirmSeconds = NavigationConstants.DEFAULT_SNAP_TO_ROAD_TREND_PLATEAU_CONFIRM_SECONDS;
    private double snapToRoadTrendPlateauConfirmSecondsFast = NavigationConstants.DEFAULT_SNAP_TO_ROAD_TREND_PLATEAU_CONFIRM_SECONDS_FAST;
    private double snapToRoadTrendSuddenSlopeThreshold = NavigationConstants.DEFAULT_SNAP_TO_ROAD_TREND_SUDDEN_SLOPE_THRESHOLD;
    private double snapToRoadTrendTrackerWindowSeconds = NavigationConstants.DEFAULT_SNAP_TO_ROAD_TREND_TRACKER_WINDOW_SECONDS;
    private double snapToRoadTrendShortWindowSeconds = NavigationConstants.DEFAULT_SNAP_TO_ROAD_TREND_SHORT_WINDOW_SECONDS;
    private double snapToRoadTrendAbsoluteElevatedThreshold = NavigationConstants.DEFAULT_SNAP_TO_ROAD_TREND_ABSOLUTE_ELEVATED_THRESHOLD;

    /**
     * Only builder() calls this constructor. A defaults-only instance therefore exists only as a
     * builder's draft and never reaches callers directly.
     */
    private NavEngineConfig() {
    }

    /**
     * This copies every instance field one by one, in declaration order. Both toBuilder(), to give
     * the builder a draft it may change, and Builder.build(), to snapshot the draft, depend on it.
     * Every field is a primitive or a String, so the copy shares no mutable state with its source.
     */
    private NavEngineConfig(NavEngineConfig source) {
        this.defaultMilestonesEnabled = source.defaultMilestonesEnabled;
        this.snapToRoute = source.snapToRoute;
        this.enableOffRouteDetection = source.enableOffRouteDetection;
        this.enableFasterRouteDetection = source.enableFasterRouteDetection;
        this.manuallyEndNavigationUponCompletion = source.manuallyEndNavigationUponCompletion;
        this.isDebugLoggingEnabled = source.isDebugLoggingEnabled;
        this.dynamicReroutingTolerance = source.dynamicReroutingTolerance;
        this.isEnhancedReroute = source.isEnhancedReroute;
        this.isFromNavigationUi = source.isFromNavigationUi;
        this.enableSwitchingRouteInSimulation = source.enableSwitchingRouteInSimulation;
        this.useSensorLocation = source.useSensorLocation;
        this.enableStoppingDetection = source.enableStoppingDetection;
        this.enableSnapDistanceTracker = source.enableSnapDistanceTracker;
        this.maxTurnCompletionOffset = source.maxTurnCompletionOffset;
        this.maneuverZoneRadius = source.maneuverZoneRadius;
        this.maxIntermediateState = source.maxIntermediateState;
        this.maximumDistanceOffRoute = source.maximumDistanceOffRoute;
        this.maxManipulatedCourseAngle = source.maxManipulatedCourseAngle;
        this.userLocationSnapDistance = source.userLocationSnapDistance;
        this.secondsBeforeReroute = source.secondsBeforeReroute;
        this.metersRemainingTillArrival = source.metersRemainingTillArrival;
        this.minimumDistanceBeforeRerouting = source.minimumDistanceBeforeRerouting;
        this.minimumDurationBeforeRerouting = source.minimumDurationBeforeRerouting;
        this.minDistanceToReenableReroutingAfterArrivalMeters = source.minDistanceToReenableReroutingAfterArrivalMeters;
        this.roundingIncrement = source.roundingIncrement;
        this.timeFormatType = source.timeFormatType;
        this.locationAcceptableAccuracyInMetersThreshold = source.locationAcceptableAccuracyInMetersThreshold;
        this.maxNavCameraTilt = source.maxNavCameraTilt;
        this.minNavCameraTilt = source.minNavCameraTilt;
        this.maxNavCameraZoom = source.maxNavCameraZoom;
        this.minNavCameraZoom = source.minNavCameraZoom;
        this.deadReckoningTimeInterval = source.deadReckoningTimeInterval;
        this.minimumDistanceTraveledAway = source.minimumDistanceTraveledAway;
        this.maxIntersectionAreaDistance = source.maxIntersectionAreaDistance;
        this.minimumDistanceBetweenRecordedLocations = source.minimumDistanceBetweenRecordedLocations;
        this.enableRoadNetworkDetector = source.enableRoadNetworkDetector;
        this.enableSnapToRoadParallelRoadDetection = source.enableSnapToRoadParallelRoadDetection;
        this.snapToRoadRequestInterval = source.snapToRoadRequestInterval;
        this.snapToRoadMinimumPathPoints = source.snapToRoadMinimumPathPoints;
        this.snapToRoadMaximumPathPoints = source.snapToRoadMaximumPathPoints;
        this.snapToRoadObservationDistanceThreshold = source.snapToRoadObservationDistanceThreshold;
        this.snapToRoadObservationExitDistanceThreshold = source.snapToRoadObservationExitDistanceThreshold;
        this.snapToRoadObservationHoldSeconds = source.snapToRoadObservationHoldSeconds;
        this.snapToRoadComparisonLength = source.snapToRoadComparisonLength;
        this.snapToRoadGeometryMismatchThreshold = source.snapToRoadGeometryMismatchThreshold;
        this.snapToRoadMinimumComparableGeometryLength = source.snapToRoadMinimumComparableGeometryLength;
        this.snapToRoadIncludeDestinationParameter = source.snapToRoadIncludeDestinationParameter;
        this.snapToRoadRerouteReason = source.snapToRoadRerouteReason;
        this.enableSnapToRoadTrendDetector = source.enableSnapToRoadTrendDetector;
        this.snapToRoadTrendDistanceFloor = source.snapToRoadTrendDistanceFloor;
        this.snapToRoadTrendMinDeltaFromBaseline = source.snapToRoadTrendMinDeltaFromBaseline;
        this.snapToRoadTrendPlateauStdThreshold = source.snapToRoadTrendPlateauStdThreshold;
        this.snapToRoadTrendPlateauConfirmSeconds = source.snapToRoadTrendPlateauConfirmSeconds;
        this.snapToRoadTrendPlateauConfirmSecondsFast = source.snapToRoadTrendPlateauConfirmSecondsFast;
        this.snapToRoadTrendSuddenSlopeThreshold = source.snapToRoadTrendSuddenSlopeThreshold;
        this.snapToRoadTrendTrackerWindowSeconds = source.snapToRoadTrendTrackerWindowSeconds;
        this.snapToRoadTrendShortWindowSeconds = source.snapToRoadTrendShortWindowSeconds;
        this.snapToRoadTrendAbsoluteElevatedThreshold = source.snapToRoadTrendAbsoluteElevatedThreshold;
    }

    /**
     * The draft holds every field initializer's default. Settings not passed to the builder keep
     * those defaults in the built configuration.
     */
    public static Builder builder() {
        return new Builder(new NavEngineConfig());
    }

    /**
     * Setters on the returned builder write to a copy, not to this instance. For example, if
     * config.snapToRoute() is true, then config.toBuilder().snapToRoute(false).build() returns a
     * configuration whose snapToRoute() is false, and config.snapToRoute() is still true.
     */
    public Builder toBuilder() {
        return new Builder(new NavEngineConfig(this));
    }

    /**
     * Each getter returns its field as stored, with no computation or clamping. A built instance
     * is never written again, so repeated calls always give the same value.
     */
    public boolean defaultMilestonesEnabled() {
        return defaultMilestonesEnabled;
    }

    public boolean snapToRoute() {
        return snapToRoute;
    }

    public boolean enableOffRouteDetection() {
        return enableOffRouteDetection;
    }

    public boolean enableFasterRouteDetection() {
        return enableFasterRouteDetection;
    }

    public boolean manuallyEndNavigationUponCompletion() {
        return manuallyEndNavigationUponCompletion;
    }

    public boolean isDebugLoggingEnabled() {
        return isDebugLoggingEnabled;
    }

    public boolean dynamicReroutingTolerance() {
        return dynamicReroutingTolerance;
    }

    public boolean isEnhancedReroute() {
        return isEnhancedReroute;
    }

    public boolean isFromNavigationUi() {
        return isFromNavigationUi;
    }

    public boolean enableSwitchingRouteInSimulation() {
        return enableSwitchingRouteInSimulation;
    }

    public boolean useSensorLocation() {
        return useSensorLocation;
    }

    public boolean enableStoppingDetection() {
        return enableStoppingDetection;
    }

    public boolean enableSnapDistanceTracker() {
        return enableSnapDistanceTracker;
    }

    public float maxTurnCompletionOffset() {
        return maxTurnCompletionOffset;
    }

    public float maneuverZoneRadius() {
        return maneuverZoneRadius;
    }

    public int maxIntermediateState() {
        return maxIntermediateState;
    }

    /**
     * The returned value has already been narrowed to float when the default was set. A value
     * passed through the builder's float setter keeps exactly what the caller gave.
     */
    public float maximumDistanceOffRoute() {
        return maximumDistanceOffRoute;
    }

    public float maxManipulatedCourseAngle() {
        return maxManipulatedCourseAngle;
    }

    public float userLocationSnapDistance() {
        return userLocationSnapDistance;
    }

    public int secondsBeforeReroute() {
        return secondsBeforeReroute;
    }

    public float metersRemainingTillArrival() {
        return metersRemainingTillArrival;
    }

    public float minimumDistanceBeforeRerouting() {
        return minimumDistanceBeforeRerouting;
    }

    /**
     * This returns whatever long was last set, or the NavigationConstants default. The class
     * neither checks nor converts its unit.
     */
    public long minimumDurationBeforeRerouting() {
        return minimumDurationBeforeRerouting;
    }

    public float minDistanceToReenableReroutingAfterArrivalMeters() {
        return minDistanceToReenableReroutingAfterArrivalMeters;
    }

    public int roundingIncrement() {
        return roundingIncrement;
    }

    public int timeFormatType() {
        return timeFormatType;
    }

    public int locationAcceptableAccuracyInMetersThreshold() {
        return locationAcceptableAccuracyInMetersThreshold;
    }

    /**
     * The four camera getters return the bounds exactly as set. Nothing here makes sure a minimum
     * is at most its maximum, so a caller that depends on that order has to check it.
     */
    public float maxNavCameraTilt() {
        return maxNavCameraTilt;
    }

    public float minNavCameraTilt() {
        return minNavCameraTilt;
    }

    public float maxNavCameraZoom() {
        return maxNavCameraZoom;
    }

    public float minNavCameraZoom() {
        return minNavCameraZoom;
    }

    /**
     * This returns the per-configuration interval, which is 1.0 unless the builder changed it. The
     * static DEAD_RECKONING_TIME_INTERVAL always stays at 1.0.
     */
    public double deadReckoningTimeInterval() {
        return deadReckoningTimeInterval;
    }

    public double minimumDistanceTraveledAway() {
        return minimumDistanceTraveledAway;
    }

    public double maxIntersectionAreaDistance() {
        return maxIntersectionAreaDistance;
    }

    public double minimumDistanceBetweenRecordedLocations() {
        return minimumDistanceBetweenRecordedLocations;
    }

    public boolean enableRoadNetworkDetector() {
        return enableRoadNetworkDetector;
    }

    public boolean enableSnapToRoadParallelRoadDetection() {
        return enableSnapToRoadParallelRoadDetection;
    }

    public double snapToRoadRequestInterval() {
        return snapToRoadRequestInterval;
    }

    /**
     * The minimum and maximum path-point counts are returned as set, and no code here checks them
     * against each other.
     */
    public int snapToRoadMinimumPathPoints() {
        return snapToRoadMinimumPathPoints;
    }

    public int snapToRoadMaximumPathPoints() {
        return snapToRoadMaximumPathPoints;
    }

    public double snapToRoadObservationDistanceThreshold() {
        return snapToRoadObservationDistanceThreshold;
    }

    public double snapToRoadObservationExitDistanceThreshold() {
        return snapToRoadObservationExitDistanceThreshold;
    }

    public double snapToRoadObservationHoldSeconds() {
        return snapToRoadObservationHoldSeconds;
    }

    public double snapToRoadComparisonLength() {
        return snapToRoadComparisonLength;
    }

    public double snapToRoadGeometryMismatchThreshold() {
        return snapToRoadGeometryMismatchThreshold;
    }

    public double snapToRoadMinimumComparableGeometryLength() {
        return snapToRoadMinimumComparableGeometryLength;
    }

    public boolean snapToRoadIncludeDestinationParameter() {
        return snapToRoadIncludeDestinationParameter;
    }

    /**
     * This can return null if a builder was given null. Otherwise it returns the
     * NavigationConstants default or the string that was set.
     */
    public String snapToRoadRerouteReason() {
        return snapToRoadRerouteReason;
    }

    public boolean enableSnapToRoadTrendDetector() {
        return enableSnapToRoadTrendDetector;
    }

    public double snapToRoadTrendDistanceFloor() {
        return snapToRoadTrendDistanceFloor;
    }

    public double snapToRoadTrendMinDeltaFromBaseline() {
        return snapToRoadTrendMinDeltaFromBaseline;
    }

    public double snapToRoadTrendPlateauStdThreshold() {
        return snapToRoadTrendPlateauStdThreshold;
    }

    public double snapToRoadTrendPlateauConfirmSeconds() {
        return snapToRoadTrendPlateauConfirmSeconds;
    }

    public double snapToRoadTrendPlateauConfirmSecondsFast() {
        return snapToRoadTrendPlateauConfirmSecondsFast;
    }

    public double snapToRoadTrendSuddenSlopeThreshold() {
        return snapToRoadTrendSuddenSlopeThreshold;
    }

    public double snapToRoadTrendTrackerWindowSeconds() {
        return snapToRoadTrendTrackerWindowSeconds;
    }

    public double snapToRoadTrendShortWindowSeconds() {
        return snapToRoadTrendShortWindowSeconds;
    }

    public double snapToRoadTrendAbsoluteElevatedThreshold() {
        return snapToRoadTrendAbsoluteElevatedThreshold;
    }

    /**
     * This boxes every instance field into a new array, in declaration order: Boolean, Float,
     * Integer, Long, Double or String. equals, hashCode and toString all use this array, so they
     * always agree on which settings count. Float and Double compare by bit pattern when boxed.
     * That makes two NaN settings equal, and makes 0.0 and -0.0 differ even though == says
     * otherwise. Each call allocates a new array.
     */
    private Object[] values() {
        return new Object[] {
            defaultMilestonesEnabled, snapToRoute, enableOffRouteDetection,
            enableFasterRouteDetection, manuallyEndNavigationUponCompletion, isDebugLoggingEnabled,
            dynamicReroutingTolerance, isEnhancedReroute, isFromNavigationUi,
            enableSwitchingRouteInSimulation, useSensorLocation, enableStoppingDetection,
            enableSnapDistanceTracker, maxTurnCompletionOffset, maneuverZoneRadius,
            maxIntermediateState, maximumDistanceOffRoute, maxManipulatedCourseAngle,
            userLocationSnapDistance, secondsBeforeReroute, metersRemainingTillArrival,
            minimumDistanceBeforeRerouting, minimumDurationBeforeRerouting,
            minDistanceToReenableReroutingAfterArrivalMeters, roundingIncrement, timeFormatType,
            locationAcceptableAccuracyInMetersThreshold, maxNavCameraTilt, minNavCameraTilt,
            maxNavCameraZoom, minNavCameraZoom, deadReckoningTimeInterval,
            minimumDistanceTraveledAway, maxIntersectionAreaDistance,
            minimumDistanceBetweenRecordedLocations, enableRoadNetworkDetector,
            enableSnapToRoadParallelRoadDetection, snapToRoadRequestInterval,
            snapToRoadMinimumPathPoints, snapToRoadMaximumPathPoints,
            snapToRoadObservationDistanceThreshold, snapToRoadObservationExitDistanceThreshold,
            snapToRoadObservationHoldSeconds, snapToRoadComparisonLength,
            snapToRoadGeometryMismatchThreshold, snapToRoadMinimumComparableGeometryLength,
            snapToRoadIncludeDestinationParameter, snapToRoadRerouteReason,
            enableSnapToRoadTrendDetector, snapToRoadTrendDistanceFloor,
            snapToRoadTrendMinDeltaFromBaseline, snapToRoadTrendPlateauStdThreshold,
            snapToRoadTrendPlateauConfirmSeconds, snapToRoadTrendPlateauConfirmSecondsFast,
            snapToRoadTrendSuddenSlopeThreshold, snapToRoadTrendTrackerWindowSeconds,
            snapToRoadTrendShortWindowSeconds, snapToRoadTrendAbsoluteElevatedThreshold
        };
    }

    /**
     * Two configurations are equal only when the boxed arrays match position by position. Because
     * both sides come from values(), the fields line up by order.
     */
    @Override
    public boolean equals(Object o) {
        // The identity shortcut skips building two arrays when a configuration is compared with
        // itself.
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false. The class is final, so
        // instanceof here means the same class, and the check stays symmetric.
        return o instanceof NavEngineConfig && Arrays.equals(values(), ((NavEngineConfig) o).values());
    }

    /**
     * The hash comes from the same array as equals, so equal configurations always hash alike.
     * Because built instances never change, the hash stays stable while one is used as a map key.
     */
    @Override
    public int hashCode() {
        // Arrays.hashCode mixes element hashes in order. Swapping two entries in values() changes
        // hash codes but not which configurations are equal.
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        // The output is the class name followed by the unlabeled values in values() order, read by
        // position. A default configuration starts with NavEngineConfig[true, true, true, false,
        // false, false, true, true, false, true, false, true, true, followed by the numeric
        // defaults.
        return "NavEngineConfig" + Arrays.toString(values());
    }

    /**
     * Collects settings on a private draft; build() hands out a copy, so one builder can build
     * several configurations.
     */
    public static final class Builder {
        /**
         * The builder owns this instance and never hands it out. Setters write its private fields
         * directly, which Java permits from a nested class.
         */
        private final NavEngineConfig draft;

        /**
         * Only builder() and toBuilder() create builders, and each passes a newly made draft. Two
         * builders therefore never share a draft.
         */
        private Builder(NavEngineConfig draft) {
            this.draft = draft;
        }

        /**
         * Each setter writes one field of the draft and returns the same builder for chaining.
         * Calling a setter twice keeps the last value. For example,
         * snapToRoute(false).snapToRoute(true) leaves snapToRoute true.
         */
        public Builder defaultMilestonesEnabled(boolean defaultMilestonesEnabled) {
            draft.defaultMilestonesEnabled = defaultMilestonesEnabled;
            return this;
        }

        public Builder snapToRoute(boolean snapToRoute) {
            draft.snapToRoute = snapToRoute;
            return this;
        }

        public Builder enableOffRouteDetection(boolean enableOffRouteDetection) {
            draft.enableOffRouteDetection = enableOffRouteDetection;
            return this;
        }

        public Builder enableFasterRouteDetection(boolean enableFasterRouteDetection) {
            draft.enableFasterRouteDetection = enableFasterRouteDetection;
            return this;
        }

        public Builder manuallyEndNavigationUponCompletion(boolean manuallyEndNavigationUponCompletion) {
            draft.manuallyEndNavigationUponCompletion = manuallyEndNavigationUponCompletion;
            return this;
        }

        public Builder isDebugLoggingEnabled(boolean isDebugLoggingEnabled) {
            draft.isDebugLoggingEnabled = isDebugLoggingEnabled;
            return this;
        }

        public Builder dynamicReroutingTolerance(boolean dynamicReroutingTolerance) {
            draft.dynamicReroutingTolerance = dynamicReroutingTolerance;
            return this;
        }

        public Builder isEnhancedReroute(boolean isEnhancedReroute) {
            draft.isEnhancedReroute = isEnhancedReroute;
            return this;
        }

        public Builder isFromNavigationUi(boolean isFromNavigationUi) {
            draft.isFromNavigationUi = isFromNavigationUi;
            return this;
        }

        public Builder enableSwitchingRouteInSimulation(boolean enableSwitchingRouteInSimulation) {
            draft.enableSwitchingRouteInSimulation = enableSwitchingRouteInSimulation;
            return this;
        }

        public Builder useSensorLocation(boolean useSensorLocation) {
            draft.useSensorLocation = useSensorLocation;
            return this;
        }

        public Builder enableStoppingDetection(boolean enableStoppingDetection) {
            draft.enableStoppingDetection = enableStoppingDetection;
            return this;
        }

        public Builder enableSnapDistanceTracker(boolean enableSnapDistanceTracker) {
            draft.enableSnapDistanceTracker = enableSnapDistanceTracker;
            return this;
        }

        /**
         * None of the numeric setters check sign or range. A negative or zero radius, angle or
         * distance is stored as given and shows up unchanged through the getters.
         */
        public Builder maxTurnCompletionOffset(float maxTurnCompletionOffset) {
            draft.maxTurnCompletionOffset = maxTurnCompletionOffset;
            return this;
        }

        public Builder maneuverZoneRadius(float maneuverZoneRadius) {
            draft.maneuverZoneRadius = maneuverZoneRadius;
            return this;
        }

        /**
         * Any int is accepted here, including zero or a negative number. This class does not limit
         * how many intermediate states it records.
         */
        public Builder maxIntermediateState(int maxIntermediateState) {
            draft.maxIntermediateState = maxIntermediateState;
            return this;
        }

        /**
         * The float parameter is stored as is. Unlike the default, it is not narrowed from a
         * double, so a caller passing 0.1f gets exactly 0.1f back.
         */
        public Builder maximumDistanceOffRoute(float maximumDistanceOffRoute) {
            draft.maximumDistanceOffRoute = maximumDistanceOffRoute;
            return this;
        }

        public Builder maxManipulatedCourseAngle(float maxManipulatedCourseAngle) {
            draft.maxManipulatedCourseAngle = maxManipulatedCourseAngle;
            return this;
        }

        public Builder userLocationSnapDistance(float userLocationSnapDistance) {
            draft.userLocationSnapDistance = userLocationSnapDistance;
            return this;
        }

        public Builder secondsBeforeReroute(int secondsBeforeReroute) {
            draft.secondsBeforeReroute = secondsBeforeReroute;
            return this;
        }

        public Builder metersRemainingTillArrival(float metersRemainingTillArrival) {
            draft.metersRemainingTillArrival = metersRemainingTillArrival;
            return this;
        }

        public Builder minimumDistanceBeforeRerouting(float minimumDistanceBeforeRerouting) {
            draft.minimumDistanceBeforeRerouting = minimumDistanceBeforeRerouting;
            return this;
        }

        /**
         * The long parameter is stored without any unit conversion. A caller has to pass the same
         * unit as the NavigationConstants default it replaces.
         */
        public Builder minimumDurationBeforeRerouting(long minimumDurationBeforeRerouting) {
            draft.minimumDurationBeforeRerouting = minimumDurationBeforeRerouting;
            return this;
        }

        public Builder minDistanceToReenableReroutingAfterArrivalMeters(float minDistanceToReenableReroutingAfterArrivalMeters) {
            draft.minDistanceToReenableReroutingAfterArrivalMeters = minDistanceToReenableReroutingAfterArrivalMeters;
            return this;
        }

        public Builder roundingIncrement(int roundingIncrement) {
            draft.roundingIncrement = roundingIncrement;
            return this;
        }

        /**
         * Any int is stored, whether or not it matches a NavigationTimeFormat constant. Code
         * reading timeFormatType() receives it unchanged.
         */
        public Builder timeFormatType(int timeFormatType) {
            draft.timeFormatType = timeFormatType;
            return this;
        }

        public Builder locationAcceptableAccuracyInMetersThreshold(int locationAcceptableAccuracyInMetersThreshold) {
            draft.locationAcceptableAccuracyInMetersThreshold = locationAcceptableAccuracyInMetersThreshold;
            return this;
        }

        /**
         * The tilt and zoom setters are independent. Setting a minimum above the current maximum
         * is stored without complaint, and the same goes for the other order of calls.
         */
        public Builder maxNavCameraTilt(float maxNavCameraTilt) {
            draft.maxNavCameraTilt = maxNavCameraTilt;
            return this;
        }

        public Builder minNavCameraTilt(float minNavCameraTilt) {
            draft.minNavCameraTilt = minNavCameraTilt;
            return this;
        }

        public Builder maxNavCameraZoom(float maxNavCameraZoom) {
            draft.maxNavCameraZoom = maxNavCameraZoom;
            return this;
        }

        public Builder minNavCameraZoom(float minNavCameraZoom) {
            draft.minNavCameraZoom = minNavCameraZoom;
            return this;
        }

        /**
         * This changes only the draft's interval. The static DEAD_RECKONING_TIME_INTERVAL used as
         * the default stays 1.0 for every configuration.
         */
        public Builder deadReckoningTimeInterval(double deadReckoningTimeInterval) {
            draft.deadReckoningTimeInterval = deadReckoningTimeInterval;
            return this;
        }

        public Builder minimumDistanceTraveledAway(double minimumDistanceTraveledAway) {
            draft.minimumDistanceTraveledAway = minimumDistanceTraveledAway;
            return this;
        }

        public Builder maxIntersectionAreaDistance(double maxIntersectionAreaDistance) {
            draft.maxIntersectionAreaDistance = maxIntersectionAreaDistance;
            return this;
        }

        public Builder minimumDistanceBetweenRecordedLocations(double minimumDistanceBetweenRecordedLocations) {
            draft.minimumDistanceBetweenRecordedLocations = minimumDistanceBetweenRecordedLocations;
            return this;
        }

        public Builder enableRoadNetworkDetector(boolean enableRoadNetworkDetector) {
            draft.enableRoadNetworkDetector = enableRoadNetworkDetector;
            return this;
        }

        public Builder enableSnapToRoadParallelRoadDetection(boolean enableSnapToRoadParallelRoadDetection) {
            draft.enableSnapToRoadParallelRoadDetection = enableSnapToRoadParallelRoadDetection;
            return this;
        }

        public Builder snapToRoadRequestInterval(double snapToRoadRequestInterval) {
            draft.snapToRoadRequestInterval = snapToRoadRequestInterval;
            return this;
        }

        /**
         * The minimum and maximum path-point setters do not check each other. For example, minimum
         * 10 with maximum 5 is stored as given.
         */
        public Builder snapToRoadMinimumPathPoints(int snapToRoadMinimumPathPoints) {
            draft.snapToRoadMinimumPathPoints = snapToRoadMinimumPathPoints;
            return this;
        }

        public Builder snapToRoadMaximumPathPoints(int snapToRoadMaximumPathPoints) {
            draft.snapToRoadMaximumPathPoints = snapToRoadMaximumPathPoints;
            return this;
        }

        public Builder snapToRoadObservationDistanceThreshold(double snapToRoadObservationDistanceThreshold) {
            draft.snapToRoadObservationDistanceThreshold = snapToRoadObservationDistanceThreshold;
            return this;
        }

        public Builder snapToRoadObservationExitDistanceThreshold(double snapToRoadObservationExitDistanceThreshold) {
            draft.snapToRoadObservationExitDistanceThreshold = snapToRoadObservationExitDistanceThreshold;
            return this;
        }

        public Builder snapToRoadObservationHoldSeconds(double snapToRoadObservationHoldSeconds) {
            draft.snapToRoadObservationHoldSeconds = snapToRoadObservationHoldSeconds;
            return this;
        }

        public Builder snapToRoadComparisonLength(double snapToRoadComparisonLength) {
            draft.snapToRoadComparisonLength = snapToRoadComparisonLength;
            return this;
        }

        public Builder snapToRoadGeometryMismatchThreshold(double snapToRoadGeometryMismatchThreshold) {
            draft.snapToRoadGeometryMismatchThreshold = snapToRoadGeometryMismatchThreshold;
            return this;
        }

        public Builder snapToRoadMinimumComparableGeometryLength(double snapToRoadMinimumComparableGeometryLength) {
            draft.snapToRoadMinimumComparableGeometryLength = snapToRoadMinimumComparableGeometryLength;
            return this;
        }

        public Builder snapToRoadIncludeDestinationParameter(boolean snapToRoadIncludeDestinationParameter) {
            draft.snapToRoadIncludeDestinationParameter = snapToRoadIncludeDestinationParameter;
            return this;
        }

        /**
         * A null reason is accepted. It then equals only another configuration whose reason is
         * also null, and it prints as null in toString.
         */
        public Builder snapToRoadRerouteReason(String snapToRoadRerouteReason) {
            draft.snapToRoadRerouteReason = snapToRoadRerouteReason;
            return this;
        }

        public Builder enableSnapToRoadTrendDetector(boolean enableSnapToRoadTrendDetector) {
            draft.enableSnapToRoadTrendDetector = enableSnapToRoadTrendDetector;
            return this;
        }

        /**
         * The trend thresholds and window lengths are stored as given. The short and tracker
         * windows, and the normal and fast confirm times, are not checked against each other here.
         */
        public Builder snapToRoadTrendDistanceFloor(double snapToRoadTrendDistanceFloor) {
            draft.snapToRoadTrendDistanceFloor = snapToRoadTrendDistanceFloor;
            return this;
        }

        public Builder snapToRoadTrendMinDeltaFromBaseline(double snapToRoadTrendMinDeltaFromBaseline) {
            draft.snapToRoadTrendMinDeltaFromBaseline = snapToRoadTrendMinDeltaFromBaseline;
            return this;
        }

        public Builder snapToRoadTrendPlateauStdThreshold(double snapToRoadTrendPlateauStdThreshold) {
            draft.snapToRoadTrendPlateauStdThreshold = snapToRoadTrendPlateauStdThreshold;
            return this;
        }

        public Builder snapToRoadTrendPlateauConfirmSeconds(double snapToRoadTrendPlateauConfirmSeconds) {
            draft.snapToRoadTrendPlateauConfirmSeconds = snapToRoadTrendPlateauConfirmSeconds;
            return this;
        }

        public Builder snapToRoadTrendPlateauConfirmSecondsFast(double snapToRoadTrendPlateauConfirmSecondsFast) {
            draft.snapToRoadTrendPlateauConfirmSecondsFast = snapToRoadTrendPlateauConfirmSecondsFast;
            return this;
        }

        public Builder snapToRoadTrendSuddenSlopeThreshold(double snapToRoadTrendSuddenSlopeThreshold) {
            draft.snapToRoadTrendSuddenSlopeThreshold = snapToRoadTrendSuddenSlopeThreshold;
            return this;
        }

        public Builder snapToRoadTrendTrackerWindowSeconds(double snapToRoadTrendTrackerWindowSeconds) {
            draft.snapToRoadTrendTrackerWindowSeconds = snapToRoadTrendTrackerWindowSeconds;
            return this;
        }

        public Builder snapToRoadTrendShortWindowSeconds(double snapToRoadTrendShortWindowSeconds) {
            draft.snapToRoadTrendShortWindowSeconds = snapToRoadTrendShortWindowSeconds;
            return this;
        }

        public Builder snapToRoadTrendAbsoluteElevatedThreshold(double snapToRoadTrendAbsoluteElevatedThreshold) {
            draft.snapToRoadTrendAbsoluteElevatedThreshold = snapToRoadTrendAbsoluteElevatedThreshold;
            return this;
        }

        /**
         * Each call copies the draft, so later setter calls on this builder do not touch
         * configurations already built. For example, after b.snapToRoute(false), a = b.build(),
         * b.snapToRoute(true) and c = b.build(), a.snapToRoute() is false, c.snapToRoute() is
         * true, and a.equals(c) is false.
         */
        public NavEngineConfig build() {
            return new NavEngineConfig(draft);
        }
    }
}
