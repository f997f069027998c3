/*
 * Converts RoadShield values to and from JSON objects with the keys image_url and label, reading
 * them into RoadShield's builder. Both fields are strings, so a single String adapter serves both
 * keys. That adapter is fetched lazily from the Gson instance given at construction and cached in
 * a volatile field. The concrete class only passes its two optional fields to the base
 * constructor.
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
final class AutoValue_RoadShield extends $AutoValue_RoadShield {

  AutoValue_RoadShield(
          @Nullable String imageUrl,
          @Nullable String label) {
    super(imageUrl, label);
  }

  static final class GsonTypeAdapter extends TypeAdapter<RoadShield> {
    private final Gson context;
    /**
     * Shared by both fields and by both directions; whichever of write or read runs first fills
     * it.
     */
    private volatile TypeAdapter<String> stringAdapter;

    GsonTypeAdapter(Gson context) {
      this.context = context;

    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter jsonWriter, RoadShield object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      // Writes the snake_case key image_url, which is what read expects, and not the accessor name
      // imageUrl.
      jsonWriter.name("image_url");
      if (object.imageUrl() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          this.stringAdapter = stringAdapter = context.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.imageUrl());
      }
      // Both keys are always written, nulls included, so an empty shield becomes
      // {"image_url":null,"label":null}.
      jsonWriter.name("label");
      if (object.label() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          this.stringAdapter = stringAdapter = context.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.label());
      }
      jsonWriter.endObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    public RoadShield read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      RoadShield.Builder builder = RoadShield.builder();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Null values are skipped and not passed to the builder; the outcome is the same because
        // both builder fields start as null.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        switch (_name) {
          case "image_url": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              this.stringAdapter = stringAdapter = context.getAdapter(String.class);
            }
            builder.imageUrl(stringAdapter.read(jsonReader));
            break;
          }
          case "label": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              this.stringAdapter = stringAdapter = context.getAdapter(String.class);
            }
            builder.label(stringAdapter.read(jsonReader));
            break;
          }
          // Skips an unknown key together with its whole value.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // Missing keys never cause an error, so {} reads as a shield with both fields null.
      return builder.build();
    }

    @Override
    public String toString() {
      return "TypeAdapter(" + "RoadShield" + ")";
    }
  }
}
