package ai.garvevel.navigation.debug.gson;

import ai.garvevel.navigation.debug.model.CompassRouteModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class LegJsonDeserializer implements JsonDeserializer<CompassRouteModel.LegsModel> {

    /**
     * Flattens the leg's distance and duration objects to plain numbers, then parses the leg with
     * a Gson that routes its steps through StepJsonDeserializer.
     */
    @Override
    public CompassRouteModel.LegsModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        // When present, distance must be an object with a "value" member. For example,
        // {"distance":{"value":1200.5}} becomes {"distance":1200.5}. A bare number here makes
        // getAsJsonObject throw.
        if (jsonObject.has("distance")) {
            //Read the value of the leg's distance object and replace the object with that plain value
            double rawDistance = jsonObject.getAsJsonObject("distance").get("value").getAsDouble();
            jsonObject.remove("distance");
            jsonObject.addProperty("distance", rawDistance);
        }

        if (jsonObject.has("duration")) {
            //Read the value of the leg's duration object and replace the object with that plain value
            double rawDuration = jsonObject.getAsJsonObject("duration").get("value").getAsDouble();
            jsonObject.remove("duration");
            jsonObject.addProperty("duration", rawDuration);
        }

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(CompassRouteModel.LegsModel.StepsModel.class, new StepJsonDeserializer());
        Gson customGson = builder.create();
        // json and jsonObject are the same tree, so the edits above are what gets parsed.
        return customGson.fromJson(json.toString(), CompassRouteModel.LegsModel.class);
    }
}
