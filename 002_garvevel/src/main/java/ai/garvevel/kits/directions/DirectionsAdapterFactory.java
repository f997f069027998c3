/*
 * Gson factory for the directions models: create() hands out the navigation core's
 * ModelTypeAdapterFactory, which gives each model type its type adapter, bound to the Gson that
 * asks, and declines every other type by returning null. DirectionsJsonObject.toJson and the
 * fromJson methods of the models parse and write through it.
 */
package ai.garvevel.kits.directions;

import ai.garvevel.navigation.internal.core.ModelTypeAdapterFactory;

import com.google.gson.TypeAdapterFactory;

public final class DirectionsAdapterFactory {

    private DirectionsAdapterFactory() {
    }

    public static TypeAdapterFactory create() {
        return new ModelTypeAdapterFactory();
    }
}
