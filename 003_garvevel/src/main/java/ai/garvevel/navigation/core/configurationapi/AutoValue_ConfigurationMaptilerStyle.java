/*
 * Converts ConfigurationMaptilerStyle values to and from JSON objects with the keys styleId,
 * styleBright, styleDark and styleSatellite, and supplies the concrete value class, which passes
 * its four components to its parent. The nested adapter asks its Gson instance for the Integer and
 * String adapters only when first needed, and keeps them in fields that write and read share.
 * Reading starts from ConfigurationMaptilerStyle.builder(). So any key that is missing or given as
 * JSON null keeps the builder's preset, and build() then makes the value.
 */
package ai.garvevel.navigation.core.configurationapi;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_ConfigurationMaptilerStyle extends $AutoValue_ConfigurationMaptilerStyle {

  AutoValue_ConfigurationMaptilerStyle(
    int styleId,
    String styleBright,
    String styleDark,
    String styleSatellite) {
    super(styleId, styleBright, styleDark, styleSatellite);
  }

  static final class GsonTypeAdapter extends TypeAdapter<ConfigurationMaptilerStyle> {

    /**
     * Used only to look up the element adapters on first need. It is never changed after
     * construction.
     */
    private final Gson gson;
    /**
     * Starts null and is filled by whichever of write or read first needs it. The field is
     * volatile, so another thread sees the stored reference. If two threads race, both call
     * getAdapter, which only repeats the lookup.
     */
    private volatile TypeAdapter<Integer> intAdapter;
    private volatile TypeAdapter<String> stringAdapter;

    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    public void write(JsonWriter jsonWriter, ConfigurationMaptilerStyle object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("styleId");
      // Copies the field to a local so the volatile field is read once here rather than on every
      // use.
      TypeAdapter<Integer> intAdapter = this.intAdapter;
      if (intAdapter == null) {
        intAdapter = this.gson.getAdapter(Integer.class);
        this.intAdapter = intAdapter;
      }
      // styleId is a primitive int boxed to Integer, so it can never be null and needs no null
      // branch, unlike the three strings.
      intAdapter.write(jsonWriter, object.styleId());
      jsonWriter.name("styleBright");
      // A null string is written as an explicit JSON null, so every key is always present in the
      // output, for example "styleBright":null.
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

    public ConfigurationMaptilerStyle read(JsonReader jsonReader) throws IOException {
      // A top-level JSON null gives back null rather than a value filled from the presets.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      ConfigurationMaptilerStyle.Builder builder = ConfigurationMaptilerStyle.builder();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Consumes a null member and moves on, so the preset survives. For example,
        // {"styleDark":null} yields the builder's default dark template, not null.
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
            // The Integer read is unboxed into styleId(int). A token that is not a number makes
            // the read fail instead of keeping the preset. If a key appears twice, the setter runs
            // twice and the last value wins.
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
          // An unknown key is skipped together with its whole value, nested objects and arrays
          // included, so extra fields do not break parsing.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // Any field never set from the input still holds the value preset in builder().
      return builder.build();
    }

    @Override
    public String toString() {
      // Gives a fixed label naming the handled type, with no per-instance state.
      return "TypeAdapter(" + "ConfigurationMaptilerStyle" + ")";
    }
  }
}
