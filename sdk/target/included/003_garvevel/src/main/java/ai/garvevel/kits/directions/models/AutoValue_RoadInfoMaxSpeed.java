/*
 * Converts RoadInfoMaxSpeed values to and from JSON objects with the keys "offset", "length" and
 * "value", each a nullable Double. The constructor only passes the three fields to its superclass.
 * The nested GsonTypeAdapter does the streaming work: write always emits the three keys in a fixed
 * order, while read accepts them in any order and hands each number to a RoadInfoMaxSpeed builder.
 * A single Gson Double adapter serves every field in both directions; it is looked up on first use
 * and kept in a volatile field.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_RoadInfoMaxSpeed extends $AutoValue_RoadInfoMaxSpeed {

  AutoValue_RoadInfoMaxSpeed(
      final @Nullable Double offset,
      final @Nullable Double length,
      final @Nullable Double value) {
    super(offset, length, value);
  }

  static final class GsonTypeAdapter extends TypeAdapter<RoadInfoMaxSpeed> {

    private final Gson gson;
    /**
     * Null until the first non-null field is written or read; then filled from gson, and, being
     * volatile, seen by other threads, which skip the lookup.
     */
    private volatile TypeAdapter<Double> doubleAdapter;


    GsonTypeAdapter(final Gson gson) {
      this.gson = gson;
    }

    @Override
    public void write(final JsonWriter jsonWriter,
                      @Nullable final RoadInfoMaxSpeed object) throws IOException {
      // A null RoadInfoMaxSpeed becomes a bare JSON null rather than an empty object, mirroring
      // the null that read returns for it.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("offset");
      // Every key is always named. A null field goes out as JSON null, or is dropped with its name
      // when the writer does not serialize nulls; offset 12.5, length null, value 80.0 gives
      // {"offset":12.5,"length":null,"value":80.0} when nulls are serialized.
      if (object.offset() == null) {
        jsonWriter.nullValue();

      } else {
        // The volatile field is read once into a local, so the write below uses the same adapter
        // that passed the null check.
        TypeAdapter<Double> dobuleAdapter = doubleAdapter;
        if (dobuleAdapter == null) {
          doubleAdapter = gson.getAdapter(Double.class);
          dobuleAdapter = doubleAdapter;
        }
        dobuleAdapter.write(jsonWriter, object.offset());
      }
      jsonWriter.name("length");
      if (object.length() == null) {
        jsonWriter.nullValue();

      } else {
        TypeAdapter<Double> dobuleAdapter = doubleAdapter;
        if (dobuleAdapter == null) {
          doubleAdapter = gson.getAdapter(Double.class);
          dobuleAdapter = doubleAdapter;
        }
        dobuleAdapter.write(jsonWriter, object.length());
      }
      jsonWriter.name("value");
      if (object.value() == null) {
        jsonWriter.nullValue();

      } else {
        TypeAdapter<Double> dobuleAdapter = doubleAdapter;
        if (dobuleAdapter == null) {
          doubleAdapter = gson.getAdapter(Double.class);
          dobuleAdapter = doubleAdapter;
        }
        dobuleAdapter.write(jsonWriter, object.value());
      }
      jsonWriter.endObject();
    }


    @Override
    public RoadInfoMaxSpeed read(final JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }

      jsonReader.beginObject();
      RoadInfoMaxSpeed.Builder builder = RoadInfoMaxSpeed.builder();

      while (jsonReader.hasNext()) {
        final String name = jsonReader.nextName();
        // A key whose value is null is consumed and skipped, so its setter is never called,
        // exactly as if the key were absent.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        // Keys may come in any order; a repeated key calls its setter again, so the later value is
        // passed last.
        switch (name) {
          case "offset": {
            TypeAdapter<Double> dobuleAdapter = doubleAdapter;
            if (dobuleAdapter == null) {
              doubleAdapter = gson.getAdapter(Double.class);
              dobuleAdapter = doubleAdapter;
            }
            builder.offset(dobuleAdapter.read(jsonReader));
            continue;
          }
          case "length": {
            TypeAdapter<Double> dobuleAdapter = doubleAdapter;
            if (dobuleAdapter == null) {
              doubleAdapter = gson.getAdapter(Double.class);
              dobuleAdapter = doubleAdapter;
            }
            builder.length(dobuleAdapter.read(jsonReader));
            continue;
          }
          case "value": {
            TypeAdapter<Double> dobuleAdapter = doubleAdapter;
            if (dobuleAdapter == null) {
              doubleAdapter = gson.getAdapter(Double.class);
              dobuleAdapter = doubleAdapter;
            }
            builder.value(dobuleAdapter.read(jsonReader));
            continue;
          }
          // Unknown keys have their whole value skipped, nested or not, so extra keys do not break
          // parsing.
          default: {
            jsonReader.skipValue();
          }
        }
      }

      // Closes the object opened by beginObject; build then runs with only the setters that were
      // called.
      jsonReader.endObject();
      return builder.build();
    }

    @Override
    public String toString() {
      return new StringBuilder("TypeAdapter(").append("RoadInfoMaxSpeed")
          .append(")")
          .toString();
    }
  }
}
