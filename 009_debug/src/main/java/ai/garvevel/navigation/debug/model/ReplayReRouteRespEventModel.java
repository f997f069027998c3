/*
 * Replay event for a reroute response, tagged TYPE_RE_ROUTE_RESP, that holds both the
 * DirectionsRoute and its JSON text.
 */
package ai.garvevel.navigation.debug.model;

import ai.garvevel.kits.directions.models.DirectionsRoute;

public class ReplayReRouteRespEventModel extends BaseEvent {
    DirectionsRoute data;
    private String importData;

    public ReplayReRouteRespEventModel(DirectionsRoute route){
        this.data = route;
        // For a null route, importData stays null; setData later does not refresh it, so the two
        // fields can differ.
        if (route != null) {
            this.importData = route.toJson();
        }
        setType(EventType.TYPE_RE_ROUTE_RESP);
    }

    public DirectionsRoute getData() {
        return data;
    }

    public void setData(DirectionsRoute data) {
        this.data = data;
    }

    public String getImportData() {
        return importData;
    }

    public void setImportData(String importData) {
        this.importData = importData;
    }
}
