/*
 * Base of every directions model. toJson writes the model with the directions type adapters, the
 * same JSON that the models' fromJson methods read back.
 */
package ai.garvevel.kits.directions.models;

import java.io.Serializable;

import ai.garvevel.kits.directions.DirectionsAdapterFactory;

import com.google.gson.GsonBuilder;

public abstract class DirectionsJsonObject implements Serializable {

    public String toJson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(DirectionsAdapterFactory.create());
        return gsonBuilder.create().toJson(this);
    }
}
