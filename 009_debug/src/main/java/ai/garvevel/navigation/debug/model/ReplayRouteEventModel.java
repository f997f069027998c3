/*
 * Builds a route replay event from a DirectionsRoute. The route's JSON is kept as importData and
 * parsed again into a CompassRouteModel by a shared Gson that decodes legs with
 * LegJsonDeserializer. Every path through the constructor tags the event TYPE_ROUTE, but the
 * fields vary: a null route leaves both null, oversized JSON keeps the text with an empty model,
 * and failures store placeholder JSON with an empty model.
 */
package ai.garvevel.navigation.debug.model;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.debug.gson.LegJsonDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import timber.log.Timber;

public class ReplayRouteEventModel extends BaseEvent {

    CompassRouteModel data;
    String importData;

    /**
     * One Gson for all instances, built once when the class loads.
     */
    private static final Gson staticGson;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(
                CompassRouteModel.LegsModel.class,
                new LegJsonDeserializer()
        );
        staticGson = builder.create();
    }

    public ReplayRouteEventModel(DirectionsRoute route){
        if (route == null) {
            Timber.w("ReplayRouteEventModel: %s", "DirectionsRoute is null, creating empty model");
            setType(EventType.TYPE_ROUTE);
            return;
        }
        
        try {
            this.importData = route.toJson();

            // The limit counts characters as returned by length(), so a 600000-character route
            // keeps its text but skips parsing.
            if (this.importData != null && this.importData.length() > 500000) {
                Timber.w("ReplayRouteEventModel: %s", "Route JSON too large (" + this.importData.length() + " bytes), skipping detailed parsing");
                setType(EventType.TYPE_ROUTE);
                this.data = new CompassRouteModel();
                return;
            }
            
            setType(EventType.TYPE_ROUTE);
            this.data = staticGson.fromJson(this.importData, CompassRouteModel.class);
            
        } catch (OutOfMemoryError e) {
            Timber.e(e, "Memory error during route JSON parsing, using minimal data");
            setType(EventType.TYPE_ROUTE);
            this.data = new CompassRouteModel();
            this.importData = "{}";
            System.gc();
        } catch (Exception e) {
            Timber.e(e, "Error parsing route JSON, using minimal data");
            setType(EventType.TYPE_ROUTE);
            this.data = new CompassRouteModel();
            // route is non-null at this point because of the early return, so the parsing_failed
            // marker is what gets stored.
            this.importData = route != null ? "{\"error\":\"parsing_failed\"}" : "{}";
        }
    }

    public CompassRouteModel getData() {
        return data;
    }

    public void setData(CompassRouteModel data) {
        this.data = data;
    }

    public String getImportData() {
        return importData;
    }

    public void setImportData(String importData) {
        this.importData = importData;
    }
}
