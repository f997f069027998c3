/*
 * Concrete ConfigurationApiQueryInterval with its Gson adapter. Keys are the property names;
 * missing or null keys keep the defaults of ConfigurationApiQueryInterval.builder().
 */
package ai.garvevel.navigation.core.configurationapi;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Final concrete class whose constructor only forwards to the parent, where the null check on unit
 * runs.
 */
final class AutoValue_ConfigurationApiQueryInterval extends $AutoValue_ConfigurationApiQueryInterval {

  AutoValue_ConfigurationApiQueryInterval(
      final int queryInterval,
      final String unit) {
    super(
        queryInterval,
        unit);
  }

  /**
   * Converts between ConfigurationApiQueryInterval and a JSON object with the keys queryInterval
   * and unit. It reuses the Integer and String adapters of the Gson instance it was built with.
   */
  static final class GsonTypeAdapter extends TypeAdapter<ConfigurationApiQueryInterval> {

    private final Gson gson;
    /**
     * Fetched from gson on first use and then cached. The field is volatile so other threads see
     * the stored adapter. If two threads race, each looks the adapter up and stores one.
     */
    private volatile TypeAdapter<Integer> intAdapter;
    private volatile TypeAdapter<String> stringAdapter;

    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    public void write(JsonWriter jsonWriter, ConfigurationApiQueryInterval object) throws IOException {
      // A null object is written as JSON null, matching what read returns for a JSON null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("queryInterval");
      TypeAdapter<Integer> intAdapter = this.intAdapter;
      if (intAdapter == null) {
        intAdapter = gson.getAdapter(Integer.class);
        this.intAdapter = intAdapter;
      }
      intAdapter.write(jsonWriter, object.queryInterval());
      jsonWriter.name("unit");
      if (object.unit() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = gson.getAdapter(String.class);
          this.stringAdapter = stringAdapter;
        }
        stringAdapter.write(jsonWriter, object.unit());
      }
      jsonWriter.endObject();
    }

    @Override
    public ConfigurationApiQueryInterval read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      ConfigurationApiQueryInterval.Builder builder = ConfigurationApiQueryInterval.builder();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // A JSON null for any key is consumed and ignored, so the property keeps whatever
        // builder() gave it. If that leaves it unset, build throws IllegalStateException naming
        // it.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        switch (_name) {
          case "queryInterval": {
            TypeAdapter<Integer> intAdapter = this.intAdapter;
            if (intAdapter == null) {
              intAdapter = gson.getAdapter(Integer.class);
              this.intAdapter = intAdapter;
            }
            // The Integer from the adapter is unboxed into the int setter. A later duplicate key
            // simply overwrites the earlier value.
            builder.queryInterval(intAdapter.read(jsonReader));
            break;
          }
          case "unit": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            builder.unit(stringAdapter.read(jsonReader));
            break;
          }
          default: {
            // Unknown keys are skipped along with their whole value, including nested objects or
            // arrays, so extra fields do not stop parsing.
            jsonReader.skipValue();
          }
        }
      }
      // Consumes the closing brace before building, leaving the reader at whatever follows this
      // object.
      jsonReader.endObject();
      return builder.build();
    }

    @Override
    public String toString() {
      return "TypeAdapter(" + "ConfigurationApiQueryInterval" + ")";
    }
  }

}
