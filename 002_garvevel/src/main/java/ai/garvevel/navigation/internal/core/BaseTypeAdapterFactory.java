/*
 * Common base of the SDK's Gson type adapter factories, so that a factory such as
 * ModelTypeAdapterFactory can be registered on a GsonBuilder. Subclasses implement create and
 * return null for the types they do not handle.
 */
package ai.garvevel.navigation.internal.core;

import com.google.gson.TypeAdapterFactory;

public abstract class BaseTypeAdapterFactory implements TypeAdapterFactory {
}
