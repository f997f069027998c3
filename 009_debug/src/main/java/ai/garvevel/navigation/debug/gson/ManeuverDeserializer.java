package ai.garvevel.navigation.debug.gson;

import ai.garvevel.navigation.debug.model.CompassRouteModel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Maneuver converted
 */
public class ManeuverDeserializer implements JsonDeserializer<CompassRouteModel.LegsModel.StepsModel.ManeuverModel> {

    /**
     * Renames the maneuver keys to the model's field names, then parses with a plain Gson.
     */
    @Override
    public CompassRouteModel.LegsModel.StepsModel.ManeuverModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        //The name of maneuver has changed, coordinate -> rawLocation
        if (jsonObject.has("coordinate")) {
            //First, get the coordinate object
            //Then, get its latitude and longitude values
            //Finally, store the values in an array, delete the original coordinate field, and add rawLocation
            double lat = jsonObject.getAsJsonObject("coordinate").get("latitude").getAsDouble();
            double lng = jsonObject.getAsJsonObject("coordinate").get("longitude").getAsDouble();
            // The order is latitude then longitude. For example,
            // {"latitude":1.3,"longitude":103.8} becomes rawLocation [1.3, 103.8].
            JsonArray jsonElements = new JsonArray();
            jsonElements.add(lat);
            jsonElements.add(lng);
            jsonObject.remove("coordinate");
            jsonObject.add("rawLocation", jsonElements);
        }
        //The name of maneuver has changed. bearing_before -> bearingBefore
        if (jsonObject.has("bearing_before")) {
            // Only a camelCase copy is added, and the snake_case key stays in the object.
            double raw = jsonObject.get("bearing_before").getAsDouble();
            jsonObject.addProperty("bearingBefore", raw);
        }
        //The name of maneuver has changed. bearing_after -> bearingAfter
        if (jsonObject.has("bearing_after")) {
            double raw = jsonObject.get("bearing_after").getAsDouble();
            jsonObject.addProperty("bearingAfter", raw);
        }
        // No ManeuverModel adapter is registered here, so parsing cannot recurse into this
        // deserializer.
        Gson customGson = new Gson();
        return customGson.fromJson(jsonObject.toString(), CompassRouteModel.LegsModel.StepsModel.ManeuverModel.class);
    }


}
