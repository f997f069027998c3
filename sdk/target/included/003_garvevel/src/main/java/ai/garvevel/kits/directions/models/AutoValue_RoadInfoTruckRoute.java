/*
 * Converts RoadInfoTruckRoute values to and from JSON objects whose "offset" and "length" are
 * nullable Doubles and whose "value" is a nullable list of strings. The constructor only passes
 * the fields to its superclass. The nested GsonTypeAdapter writes all three keys in a fixed order,
 * and reads them in any order into a RoadInfoTruckRoute builder. The adapters for Double and for
 * List<String> are fetched from gson the first time each is needed. They are cached in volatile
 * fields so later calls on any thread skip the lookup.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

final class AutoValue_RoadInfoTruckRoute extends $AutoValue_RoadInfoTruckRoute {

  AutoValue_RoadInfoTruckRoute(
      final @Nullable Double offset,
      final @Nullable Double length,
      final @Nullable List<String> value) {
    super(offset, length, value);
  }

  static final class GsonTypeAdapter extends TypeAdapter<RoadInfoTruckRoute> {

    private final Gson gson;
    private volatile TypeAdapter<Double> doubleAdapter;
    /**
     * Separate from the Double cache because "value" is a JSON array; it stays null until a
     * non-null "value" is first written or read.
     */
    private volatile TypeAdapter<List<String>> listStringAdapter;


    GsonTypeAdapter(final Gson gson) {
      this.gson = gson;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(final JsonWriter jsonWriter,
                      @Nullable final RoadInfoTruckRoute object) throws IOException {
      // A null RoadInfoTruckRoute is written as JSON null, which read turns back into null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("offset");
      // All three keys are always named. Null fields become JSON null, or are dropped with their
      // name when the writer does not serialize nulls.
      if (object.offset() == null) {
        jsonWriter.nullValue();

      } else {
        // The field is copied into a local once, so the null check and the write use the same
        // adapter even if another thread stores it meanwhile.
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
        // The list goes out as a JSON array, one string per element in list order; an empty list
        // gives [].
        TypeAdapter<List< String >> listAdapter = listStringAdapter;
        if (listAdapter == null) {
          // getParameterized builds the List<String> type at runtime and yields a wildcard type,
          // so getAdapter's result must be cast, which is why the method suppresses unchecked
          // warnings.
          listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(
              TypeToken.getParameterized(List.class, String.class));
          listAdapter = listStringAdapter;
        }
        listAdapter.write(jsonWriter, object.value());
      }
      jsonWriter.endObject();
    }


    @Override
    @SuppressWarnings("unchecked")
    public RoadInfoTruckRoute read(final JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }

      jsonReader.beginObject();
      RoadInfoTruckRoute.Builder builder = RoadInfoTruckRoute.builder();

      while (jsonReader.hasNext()) {
        final String name = jsonReader.nextName();
        // A null value is consumed and skipped, leaving that builder setter uncalled, the same as
        // a missing key.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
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
          // Reads a JSON array of strings into a list: ["x","y"] becomes a two-element list in
          // that order. A later duplicate "value" key replaces it through a second setter call.
          case "value": {
            TypeAdapter<List< String >> listAdapter = listStringAdapter;
            if (listAdapter == null) {
              listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(
                  TypeToken.getParameterized(List.class, String.class));
              listAdapter = listStringAdapter;
            }
            builder.value(listAdapter.read(jsonReader));
            continue;
          }
          // Any other key has its entire value skipped, so objects carrying extra keys still
          // parse.
          default: {
            jsonReader.skipValue();
          }
        }
      }

      // Closes the object; build receives only the fields whose keys appeared with non-null
      // values.
      jsonReader.endObject();
      return builder.build();
    }

    @Override
    public String toString() {
      return new StringBuilder("TypeAdapter(").append("RoadInfoTruckRoute")
          .append(")")
          .toString();
    }
  }
}
