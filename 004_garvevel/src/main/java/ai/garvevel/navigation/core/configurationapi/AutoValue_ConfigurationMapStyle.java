/*
 * Concrete ConfigurationMapStyle with its Gson adapter. Keys are the property names; missing or
 * null keys keep the defaults of ConfigurationMapStyle.builder().
 */
package ai.garvevel.navigation.core.configurationapi;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Final concrete subclass whose constructor passes all four values up to the parent, where null
 * strings are rejected.
 */
final class AutoValue_ConfigurationMapStyle extends $AutoValue_ConfigurationMapStyle {

  AutoValue_ConfigurationMapStyle(
      final int styleId,
      final String styleBright,
      final String styleDark,
      final String styleSatellite) {
    super(
        styleId,
        styleBright,
        styleDark,
        styleSatellite);
  }

  /**
   * Maps ConfigurationMapStyle to and from a JSON object with the keys styleId, styleBright,
   * styleDark and styleSatellite, written in that order.
   */
  static final class GsonTypeAdapter extends TypeAdapter<ConfigurationMapStyle> {

    private final Gson gson;
    private volatile TypeAdapter<Integer> intAdapter;
    /**
     * One cached String adapter serves all three string properties. Like intAdapter, it is looked
     * up from gson on first use and kept in a volatile field so other threads see it.
     */
    private volatile TypeAdapter<String> stringAdapter;

    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    public void write(JsonWriter jsonWriter, ConfigurationMapStyle object) throws IOException {
      // A null object becomes JSON null, and read maps JSON null back to null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("styleId");
      TypeAdapter<Integer> intAdapter = this.intAdapter;
      if (intAdapter == null) {
        intAdapter = gson.getAdapter(Integer.class);
        this.intAdapter = intAdapter;
      }
      intAdapter.write(jsonWriter, object.styleId());
      jsonWriter.name("styleBright");
      // Each string is checked before it is written, so a null string goes out as JSON null.
      if (object.styleBright() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = gson.getAdapter(String.class);
          this.stringAdapter = stringAdapter;
        }
        stringAdapter.write(jsonWriter, object.styleBright());
      }
      jsonWriter.name("styleDark");
      if (object.styleDark() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = gson.getAdapter(String.class);
          this.stringAdapter = stringAdapter;
        }
        stringAdapter.write(jsonWriter, object.styleDark());
      }
      jsonWriter.name("styleSatellite");
      if (object.styleSatellite() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = gson.getAdapter(String.class);
          this.stringAdapter = stringAdapter;
        }
        stringAdapter.write(jsonWriter, object.styleSatellite());
      }
      jsonWriter.endObject();
    }

    @Override
    public ConfigurationMapStyle read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      ConfigurationMapStyle.Builder builder = ConfigurationMapStyle.builder();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Keys whose value is JSON null are skipped, leaving the value from
        // ConfigurationMapStyle.builder(). For example, a null styleBright with no value from
        // builder() makes build throw IllegalStateException naming styleBright.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        switch (_name) {
          case "styleId": {
            TypeAdapter<Integer> intAdapter = this.intAdapter;
            if (intAdapter == null) {
              intAdapter = gson.getAdapter(Integer.class);
              this.intAdapter = intAdapter;
            }
            // The Integer from the adapter is unboxed into the int setter. Repeated keys overwrite
            // one another, so the last occurrence wins.
            builder.styleId(intAdapter.read(jsonReader));
            break;
          }
          case "styleBright": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            // The string setters throw NullPointerException on null, but null values never reach
            // them because they were skipped above.
            builder.styleBright(stringAdapter.read(jsonReader));
            break;
          }
          case "styleDark": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            builder.styleDark(stringAdapter.read(jsonReader));
            break;
          }
          case "styleSatellite": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            builder.styleSatellite(stringAdapter.read(jsonReader));
            break;
          }
          default: {
            // Unrecognised keys are skipped along with their whole value.
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // build runs only after the closing brace is consumed, so a failure here still leaves the
      // reader past this object.
      return builder.build();
    }

    @Override
    public String toString() {
      return "TypeAdapter(" + "ConfigurationMapStyle" + ")";
    }
  }

}
