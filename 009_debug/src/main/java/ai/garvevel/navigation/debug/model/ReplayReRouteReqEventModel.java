/*
 * Replay event for a reroute request, tagged TYPE_RE_ROUTE_REQ. Its payload pairs a
 * remaining-distance value with a location model.
 */
package ai.garvevel.navigation.debug.model;

public class ReplayReRouteReqEventModel extends BaseEvent {

    /**
     * Package-private, unlike the private payloads of the location events, so code in the same
     * package can read it directly.
     */
    RelayReRouteReqData data;

    public ReplayReRouteReqEventModel(final RelayReRouteReqData requestParam){
        this.data = requestParam;
        setType(EventType.TYPE_RE_ROUTE_REQ);
    }

    public RelayReRouteReqData getData() {
        return data;
    }

    public void setData(RelayReRouteReqData data) {
        this.data = data;
    }


    /**
     * Mutable payload. Both values come from the constructor and can be replaced through the
     * setters, and the location model is stored as the reference passed in.
     */
    public static class RelayReRouteReqData{
        private double distanceRemaining;
        private ReplayLocationModel replayLocationModel;

        public RelayReRouteReqData(double distanceRemaining, ReplayLocationModel replayLocationModel) {
            this.distanceRemaining = distanceRemaining;
            this.replayLocationModel = replayLocationModel;
        }

        public double getDistanceRemaining() {
            return distanceRemaining;
        }

        public void setDistanceRemaining(double distanceRemaining) {
            this.distanceRemaining = distanceRemaining;
        }

        public ReplayLocationModel getReplayLocationModel() {
            return replayLocationModel;
        }

        public void setReplayLocationModel(ReplayLocationModel replayLocationModel) {
            this.replayLocationModel = replayLocationModel;
        }
    }
}
