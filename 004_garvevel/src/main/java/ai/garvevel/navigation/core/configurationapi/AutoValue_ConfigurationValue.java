/*
 * Backs the ConfigurationValue model with a concrete class and a Gson TypeAdapter for it. The
 * constructor forwards interval, mapStyles, defaultStyleId and baseUrl to the superclass. Writing
 * emits those four keys in that order and hands interval and the map-style list to adapters the
 * supplied Gson provides. Reading takes keys in any order, ignores nulls and unknown keys, fills a
 * ConfigurationValue builder and builds it. Delegate adapters for each type are fetched lazily and
 * cached in volatile fields.
 */
package ai.garvevel.navigation.core.configurationapi;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_ConfigurationValue extends $AutoValue_ConfigurationValue {

  AutoValue_ConfigurationValue(
      final ai.garvevel.navigation.core.configurationapi.ConfigurationApiQueryInterval interval,
      final java.util.List<ai.garvevel.navigation.core.configurationapi.ConfigurationMapStyle> mapStyles,
      final int defaultStyleId,
      final String baseUrl) {
    super(
        interval,
        mapStyles,
        defaultStyleId,
        baseUrl);
  }

  /**
   * Holds only the Gson and its lazily filled adapter cache. How intervals and map styles look in
   * JSON is left to the adapters that Gson returns for those types.
   */
  static final class GsonTypeAdapter extends TypeAdapter<ai.garvevel.navigation.core.configurationapi.ConfigurationValue> {

    private final Gson gson;
    // adapters are created lazily on first use
    private volatile TypeAdapter<ai.garvevel.navigation.core.configurationapi.ConfigurationApiQueryInterval> configurationApiQueryIntervalAdapter;
    /**
     * Fetched through a parameterized TypeToken so Gson treats each element as
     * ConfigurationMapStyle rather than as a raw object; the unchecked cast depends on that token.
     */
    private volatile TypeAdapter<java.util.List<ai.garvevel.navigation.core.configurationapi.ConfigurationMapStyle>> listConfigurationMapStyleAdapter;
    /**
     * volatile so an adapter cached by one thread is seen by others; a race on first use only
     * repeats the lookup.
     */
    private volatile TypeAdapter<Integer> intAdapter;
    private volatile TypeAdapter<String> stringAdapter;

    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void write(JsonWriter jsonWriter, ai.garvevel.navigation.core.configurationapi.ConfigurationValue object) throws IOException {
      // A null model becomes a JSON null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      // Absent reference fields are written as the key plus a JSON null, and a JsonWriter with
      // null serialization turned off omits those pairs.
      if (object.interval() == null) {
        jsonWriter.name("interval");
        jsonWriter.nullValue();
      } else {
        jsonWriter.name("interval");
        TypeAdapter<ai.garvevel.navigation.core.configurationapi.ConfigurationApiQueryInterval> configurationApiQueryIntervalAdapter = this.configurationApiQueryIntervalAdapter;
        if (configurationApiQueryIntervalAdapter == null) {
          configurationApiQueryIntervalAdapter = gson.getAdapter(ai.garvevel.navigation.core.configurationapi.ConfigurationApiQueryInterval.class);
          this.configurationApiQueryIntervalAdapter = configurationApiQueryIntervalAdapter;
        }
        configurationApiQueryIntervalAdapter.write(jsonWriter, object.interval());
      }
      if (object.mapStyles() == null) {
        jsonWriter.name("mapStyles");
        jsonWriter.nullValue();
      } else {
        jsonWriter.name("mapStyles");
        TypeAdapter<java.util.List<ai.garvevel.navigation.core.configurationapi.ConfigurationMapStyle>> listConfigurationMapStyleAdapter = this.listConfigurationMapStyleAdapter;
        if (listConfigurationMapStyleAdapter == null) {
          listConfigurationMapStyleAdapter = (TypeAdapter<java.util.List<ai.garvevel.navigation.core.configurationapi.ConfigurationMapStyle>>) gson.getAdapter(TypeToken.getParameterized(java.util.List.class, ai.garvevel.navigation.core.configurationapi.ConfigurationMapStyle.class));
          this.listConfigurationMapStyleAdapter = listConfigurationMapStyleAdapter;
        }
        listConfigurationMapStyleAdapter.write(jsonWriter, object.mapStyles());
      }
      // defaultStyleId is a primitive int, so it is always written, boxed through the Integer
      // adapter, with no null branch.
      jsonWriter.name("defaultStyleId");
      TypeAdapter<Integer> intAdapter = this.intAdapter;
      if (intAdapter == null) {
        intAdapter = gson.getAdapter(Integer.class);
        this.intAdapter = intAdapter;
      }
      intAdapter.write(jsonWriter, object.defaultStyleId());
      if (object.baseUrl() == null) {
        jsonWriter.name("baseUrl");
        jsonWriter.nullValue();
      } else {
        jsonWriter.name("baseUrl");
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = gson.getAdapter(String.class);
          this.stringAdapter = stringAdapter;
        }
        stringAdapter.write(jsonWriter, object.baseUrl());
      }
      jsonWriter.endObject();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public ai.garvevel.navigation.core.configurationapi.ConfigurationValue read(JsonReader jsonReader) throws IOException {
      // A JSON null in place of the object is consumed and returns null.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Properties whose keys are missing keep whatever ConfigurationValue.builder() preset.
      ConfigurationValue.Builder builder = ai.garvevel.navigation.core.configurationapi.ConfigurationValue.builder();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Explicit nulls are skipped, so {"baseUrl": null} leaves baseUrl exactly as if the key
        // were absent.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        switch (_name) {
          case "interval": {
            TypeAdapter<ai.garvevel.navigation.core.configurationapi.ConfigurationApiQueryInterval> configurationApiQueryIntervalAdapter = this.configurationApiQueryIntervalAdapter;
            if (configurationApiQueryIntervalAdapter == null) {
              configurationApiQueryIntervalAdapter = gson.getAdapter(ai.garvevel.navigation.core.configurationapi.ConfigurationApiQueryInterval.class);
              this.configurationApiQueryIntervalAdapter = configurationApiQueryIntervalAdapter;
            }
            // The nested interval object, braces included, is parsed entirely by the adapter Gson
            // resolves for ConfigurationApiQueryInterval.
            builder.interval(configurationApiQueryIntervalAdapter.read(jsonReader));
            break;
          }
          case "mapStyles": {
            TypeAdapter<java.util.List<ai.garvevel.navigation.core.configurationapi.ConfigurationMapStyle>> listConfigurationMapStyleAdapter = this.listConfigurationMapStyleAdapter;
            if (listConfigurationMapStyleAdapter == null) {
              listConfigurationMapStyleAdapter = (TypeAdapter<java.util.List<ai.garvevel.navigation.core.configurationapi.ConfigurationMapStyle>>) gson.getAdapter(TypeToken.getParameterized(java.util.List.class, ai.garvevel.navigation.core.configurationapi.ConfigurationMapStyle.class));
              this.listConfigurationMapStyleAdapter = listConfigurationMapStyleAdapter;
            }
            builder.mapStyles(listConfigurationMapStyleAdapter.read(jsonReader));
            break;
          }
          case "defaultStyleId": {
            TypeAdapter<Integer> intAdapter = this.intAdapter;
            if (intAdapter == null) {
              intAdapter = gson.getAdapter(Integer.class);
              this.intAdapter = intAdapter;
            }
            builder.defaultStyleId(intAdapter.read(jsonReader));
            break;
          }
          case "baseUrl": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            builder.baseUrl(stringAdapter.read(jsonReader));
            break;
          }
          // Any other key has its value skipped, so unknown fields in the payload are tolerated.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      // Closes the object so the reader is positioned after it, which an enclosing reader needs in
      // order to continue with its next key.
      jsonReader.endObject();
      return builder.build();
    }

    @Override
    public String toString() {
      // Identifies the model type in debugging output.
      return "TypeAdapter(" + "ConfigurationValue" + ")";
    }
  }

}
