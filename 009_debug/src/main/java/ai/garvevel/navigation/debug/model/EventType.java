/*
 * Integer tags that the event model constructors pass to setType, so each replay report entry can
 * be told apart by kind. The values run from 0 to 10 with no gaps.
 */
package ai.garvevel.navigation.debug.model;

public class EventType {
    public static final int TYPE_REPORT= 0;
    public static final int TYPE_ROUTE= 1;
    public static final int TYPE_RAW_LOCATION= 2;
    public static final int TYPE_SNAP_LOCATION= 3;
    public static final int TYPE_RE_ROUTE_REQ= 4;
    public static final int TYPE_RE_ROUTE_RESP= 5;
    public static final int TYPE_BANNER= 6;
    public static final int TYPE_VOICE= 7;
    public static final int TYPE_SUMMARY= 8;
    public static final int TYPE_EXTRA= 9;
    public static final int TYPE_REROUTE_ERROR= 10;

}
