/*
 * Converts ConfigurationTomtomStyle values to and from JSON objects with the keys styleId,
 * styleBright, styleDark and styleSatellite, and supplies the concrete value class that hands its
 * four components to its parent. Its adapter fetches the Integer and String adapters from Gson
 * when they are first needed and caches them for both directions. Parsing fills a builder that
 * already holds ConfigurationTomtomStyle.builder() presets. So absent keys and keys set to JSON
 * null fall back to those presets before build().
 */
package ai.garvevel.navigation.core.configurationapi;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_ConfigurationTomtomStyle extends $AutoValue_ConfigurationTomtomStyle {

  AutoValue_ConfigurationTomtomStyle(
    int styleId,
    String styleBright,
    String styleDark,
    String styleSatellite) {
    super(styleId, styleBright, styleDark, styleSatellite);
  }

  static final class GsonTypeAdapter extends TypeAdapter<ConfigurationTomtomStyle> {

    private final Gson gson;
    /**
     * Null until the first write or read needs it. The field is volatile, so the cached reference
     * is visible across threads. A race only causes a repeated getAdapter call.
     */
    private volatile TypeAdapter<Integer> intAdapter;
    private volatile TypeAdapter<String> stringAdapter;

    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    public void write(JsonWriter jsonWriter, ConfigurationTomtomStyle object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("styleId");
      // A single read of the volatile field into a local, which is then reused for the write.
      TypeAdapter<Integer> intAdapter = this.intAdapter;
      if (intAdapter == null) {
        intAdapter = this.gson.getAdapter(Integer.class);
        this.intAdapter = intAdapter;
      }
      // The int component is boxed, so this key is never written as null.
      intAdapter.write(jsonWriter, object.styleId());
      jsonWriter.name("styleBright");
      if (object.styleBright() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.gson.getAdapter(String.class);
          this.stringAdapter = stringAdapter;
        }
        stringAdapter.write(jsonWriter, object.styleBright());
      }
      jsonWriter.name("styleDark");
      // Null strings become explicit JSON nulls, so the object always carries all four keys.
      if (object.styleDark() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.gson.getAdapter(String.class);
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
          stringAdapter = this.gson.getAdapter(String.class);
          this.stringAdapter = stringAdapter;
        }
        stringAdapter.write(jsonWriter, object.styleSatellite());
      }
      jsonWriter.endObject();
    }

    public ConfigurationTomtomStyle read(JsonReader jsonReader) throws IOException {
      // A JSON null in place of the object returns null, not a preset-filled value.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      ConfigurationTomtomStyle.Builder builder = ConfigurationTomtomStyle.builder();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // A null member is consumed and ignored, so {"styleSatellite":null} keeps the default
        // satellite template.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        switch (_name) {
          case "styleId": {
            TypeAdapter<Integer> intAdapter = this.intAdapter;
            if (intAdapter == null) {
              intAdapter = this.gson.getAdapter(Integer.class);
              this.intAdapter = intAdapter;
            }
            // The value is unboxed into styleId(int). A non-numeric token makes the read fail. A
            // repeated key overwrites the earlier value.
            builder.styleId(intAdapter.read(jsonReader));
            break;
          }
          case "styleBright": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            builder.styleBright(stringAdapter.read(jsonReader));
            break;
          }
          case "styleDark": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            builder.styleDark(stringAdapter.read(jsonReader));
            break;
          }
          case "styleSatellite": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            builder.styleSatellite(stringAdapter.read(jsonReader));
            break;
          }
          // An unrecognised key has its entire value skipped, however deeply nested, and reading
          // continues.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // Fields absent from the input keep the presets from builder().
      return builder.build();
    }

    @Override
    public String toString() {
      return "TypeAdapter(" + "ConfigurationTomtomStyle" + ")";
    }
  }
}
