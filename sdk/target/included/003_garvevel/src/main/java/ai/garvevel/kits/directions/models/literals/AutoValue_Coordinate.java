/*
 * Converts Coordinate values to and from JSON objects with the keys latitude, longitude and name.
 * Reading goes through Coordinate's builder, so its required-field checks apply. The final class
 * only passes its fields to the base constructor. The type adapter borrows the Double and String
 * adapters from the Gson instance it was created with, fetches each one on first use, and caches
 * it in a volatile field for later calls.
 */
package ai.garvevel.kits.directions.models.literals;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

@SuppressWarnings("ALL")
final class AutoValue_Coordinate extends $AutoValue_Coordinate {

  AutoValue_Coordinate(
      Double latitude,
      Double longitude,
      @Nullable String name) {
    super(latitude, longitude, name);
  }

  static final class GsonTypeAdapter extends TypeAdapter<Coordinate> {
    private final Gson context;
    /**
     * Both caches start null and are filled lazily; if two threads race, the adapter is at most
     * fetched twice from context.
     */
    private volatile TypeAdapter<String> stringAdapter;
    private volatile TypeAdapter<Double> doubleAdapter;

    GsonTypeAdapter(Gson context) {
      this.context = context;

    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter jsonWriter, Coordinate object) throws IOException {
      // A null coordinate is written as JSON null, not as an empty object.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("latitude");
      if (object.latitude() == null) {
        jsonWriter.nullValue();
      } else {
        // Reads the volatile field once into a local variable, and stores a freshly fetched
        // adapter back so later calls reuse it.
        TypeAdapter<Double> doubleAdapter = this.doubleAdapter;
        if (doubleAdapter == null) {
          this.doubleAdapter = doubleAdapter = context.getAdapter(Double.class);
        }
        doubleAdapter.write(jsonWriter, object.latitude());
      }
      jsonWriter.name("longitude");
      if (object.longitude() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<Double> doubleAdapter = this.doubleAdapter;
        if (doubleAdapter == null) {
          this.doubleAdapter = doubleAdapter = context.getAdapter(Double.class);
        }
        doubleAdapter.write(jsonWriter, object.longitude());
      }
      // The name key is always written, as null when absent, so every output has all three keys,
      // e.g. {"latitude":1.5,"longitude":2.5,"name":null}.
      jsonWriter.name("name");
      if (object.name() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          this.stringAdapter = stringAdapter = context.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.name());
      }
      jsonWriter.endObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Coordinate read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      Coordinate.Builder builder = Coordinate.builder();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // A JSON null for any key is consumed and skipped, leaving that builder field unset. For
        // latitude or longitude, build then throws IllegalStateException.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        switch (_name) {
          case "latitude": {
            TypeAdapter<Double> doubleAdapter = this.doubleAdapter;
            if (doubleAdapter == null) {
              this.doubleAdapter = doubleAdapter = context.getAdapter(Double.class);
            }
            builder.latitude(doubleAdapter.read(jsonReader));
            break;
          }
          case "longitude": {
            TypeAdapter<Double> doubleAdapter = this.doubleAdapter;
            if (doubleAdapter == null) {
              this.doubleAdapter = doubleAdapter = context.getAdapter(Double.class);
            }
            builder.longitude(doubleAdapter.read(jsonReader));
            break;
          }
          case "name": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              this.stringAdapter = stringAdapter = context.getAdapter(String.class);
            }
            builder.name(stringAdapter.read(jsonReader));
            break;
          }
          // Skips an unknown key together with its whole value, nested objects included, so extra
          // fields in the input do not stop parsing.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // Throws IllegalStateException if latitude or longitude never appeared; input
      // {"latitude":1.0} fails for longitude.
      return builder.build();
    }

    @Override
    public String toString() {
      return "TypeAdapter(" + "Coordinate" + ")";
    }
  }
}
