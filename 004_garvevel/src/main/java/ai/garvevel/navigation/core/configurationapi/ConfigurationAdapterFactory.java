/*
 * Gson factory for the configuration models: gives each of them the type adapter its static
 * typeAdapter(Gson) returns, bound to the Gson that asks, and declines every other type by
 * returning null. The fromJson methods of the models parse through it.
 */
package ai.garvevel.navigation.core.configurationapi;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public final class ConfigurationAdapterFactory implements TypeAdapterFactory {

  public static TypeAdapterFactory create() {
    return new ConfigurationAdapterFactory();
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    Class<? super T> rawType = type.getRawType();
    if (ConfigurationApiQueryInterval.class.isAssignableFrom(rawType)) {
      return (TypeAdapter) ConfigurationApiQueryInterval.typeAdapter(gson);
    } else if (ConfigurationMapStyle.class.isAssignableFrom(rawType)) {
      return (TypeAdapter) ConfigurationMapStyle.typeAdapter(gson);
    } else if (ConfigurationResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter) ConfigurationResponse.typeAdapter(gson);
    } else if (ConfigurationValue.class.isAssignableFrom(rawType)) {
      return (TypeAdapter) ConfigurationValue.typeAdapter(gson);
    }
    return null;
  }
}
