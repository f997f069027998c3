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

/**
 * Deserialize the step object. The distance and duration fields are flattened to their values,
 * maneuvers and voice instructions are converted by their own deserializers
 */
public class StepJsonDeserializer implements JsonDeserializer<CompassRouteModel.LegsModel.StepsModel> {

    /**
     * Each call builds its own Gson, so every step is parsed with these two adapters. StepsModel
     * itself is not registered, so this never calls itself.
     */
    @Override
    public CompassRouteModel.LegsModel.StepsModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        // Same flattening as for legs. When present, distance and duration must be objects
        // carrying "value", otherwise getAsJsonObject throws.
        if (jsonObject.has("distance")) {
            //Read the value of the step's distance object and replace the object with that plain value
            double rawDistance = jsonObject.getAsJsonObject("distance").get("value").getAsDouble();
            jsonObject.remove("distance");
            jsonObject.addProperty("distance", rawDistance);
        }

        if (jsonObject.has("duration")) {
            //Read the value of the step's duration object and replace the object with that plain value
            double rawDuration = jsonObject.getAsJsonObject("duration").get("value").getAsDouble();
            jsonObject.remove("duration");
            jsonObject.addProperty("duration", rawDuration);
        }

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(CompassRouteModel.LegsModel.StepsModel.ManeuverModel.class, new ManeuverDeserializer());
        builder.registerTypeAdapter(CompassRouteModel.LegsModel.StepsModel.VoiceInstructionsModel.class, new VoiceInstructionsDeserializer());
        Gson customGson = builder.create();
        // Parses the edited jsonObject, not the original input.
        return customGson.fromJson(jsonObject.toString(), CompassRouteModel.LegsModel.StepsModel.class);
    }
}
