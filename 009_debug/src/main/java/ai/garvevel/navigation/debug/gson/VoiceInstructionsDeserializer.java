/*
 * Converts one voice-instruction JSON object into the model by copying the snake_case
 * distance_along_geometry and instruction values under the camelCase names distanceAlongGeometry
 * and announcement, then binding the patched object with a plain Gson.
 */
package ai.garvevel.navigation.debug.gson;

import ai.garvevel.navigation.debug.model.CompassRouteModel;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Report format conversion
 */
public class VoiceInstructionsDeserializer implements JsonDeserializer<CompassRouteModel.LegsModel.StepsModel.VoiceInstructionsModel> {

    @Override
    public CompassRouteModel.LegsModel.StepsModel.VoiceInstructionsModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        double distanceAlongGeometry = 0;
        String announcement = "";
        // The original snake_case keys are left in place; Gson ignores keys that match no model
        // field.
        if (jsonObject.has("distance_along_geometry")) {
            //Read distance_along_geometry and instruction, and add them under their model names
            distanceAlongGeometry = jsonObject.get("distance_along_geometry").getAsDouble();
            announcement = jsonObject.get("instruction").getAsString();
            jsonObject.addProperty("distanceAlongGeometry", distanceAlongGeometry);
            jsonObject.addProperty("announcement", announcement);
        }

        // A fresh Gson with no registered adapters binds by reflection, so it does not call back
        // into this deserializer for the same type.
        Gson customGson = new Gson();
        return customGson.fromJson(jsonObject.toString(), CompassRouteModel.LegsModel.StepsModel.VoiceInstructionsModel.class);
    }

}
