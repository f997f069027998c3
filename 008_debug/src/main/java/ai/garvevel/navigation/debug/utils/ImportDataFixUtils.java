package ai.garvevel.navigation.debug.utils;

import org.json.JSONObject;

/**
 * Hooks where importRecord adapts a downloaded report before reading it. Reports written by
 * DebugFileDataUtils already have the shape importRecord reads (route and reroutes with their
 * route JSON under "importData", locations under "data"), so they pass through unchanged.
 */
public class ImportDataFixUtils {

    public static String fixImportRouteData(String content) {
        return content;
    }

    public static String fixImportCoordinate(String content) {
        return content;
    }

    public static JSONObject fixRouteOptions(JSONObject routeOptions) {
        return routeOptions;
    }
}
