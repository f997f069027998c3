/*
 * Turns DirectionsError objects to and from JSON objects with two string keys, code and message,
 * through a Gson TypeAdapter nested in the concrete value class, whose constructor just hands both
 * strings to the parent. Writing emits both keys in a fixed order. Reading accepts the keys in any
 * order, fills a DirectionsError builder and builds once the object closes. The String adapter is
 * fetched from Gson on first use and shared by both directions.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_DirectionsError extends $AutoValue_DirectionsError {

  AutoValue_DirectionsError(
      @Nullable String code,
      @Nullable String message) {
    super(code, message);
  }

  static final class GsonTypeAdapter extends TypeAdapter<DirectionsError> {

    private final Gson gson;
    /**
     * Volatile so an adapter fetched by one thread is seen by others; two threads may both fetch
     * one on first use, which only repeats the lookup.
     */
    private volatile TypeAdapter<String> stringAdapter;

    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    public void write(JsonWriter jsonWriter, DirectionsError object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("code");
      // A null field still gets its key written; whether that key survives then rests on the
      // writer's serializeNulls setting.
      if (object.code() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          this.stringAdapter = stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.code());
      }
      jsonWriter.name("message");
      if (object.message() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          this.stringAdapter = stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.message());
      }
      jsonWriter.endObject();
    }

    @Override
    public DirectionsError read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      DirectionsError.Builder builder = DirectionsError.builder();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // A JSON null for any key is consumed and ignored, leaving that builder field as
        // DirectionsError.builder() set it.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        switch (_name) {
          case "code": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              this.stringAdapter = stringAdapter = gson.getAdapter(String.class);
            }
            String code = stringAdapter.read(jsonReader);
            builder.code(code);
            break;
          }
          case "message": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              this.stringAdapter = stringAdapter = gson.getAdapter(String.class);
            }
            String message = stringAdapter.read(jsonReader);
            builder.message(message);
            break;
          }
          // Unknown keys are skipped whole, nested values included, so
          // {"code":"E1","extra":{"a":1}} sets only code to E1.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return builder.build();
    }

    @Override
    public String toString() {
      return "TypeAdapter(" + "DirectionsError" + ")";
    }
  }
}
