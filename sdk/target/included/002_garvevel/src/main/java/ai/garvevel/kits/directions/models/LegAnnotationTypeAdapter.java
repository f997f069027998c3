/*
 * Converts a LegAnnotation to and from a JSON object with four array members: three of numbers
 * (distance, duration, speed) and one of strings (congestion). Both directions hand the arrays to
 * list adapters fetched from the shared Gson instance on first use and cached in the two fields,
 * so the three numeric members share one adapter. Reading gathers members in any order into locals
 * and builds the value only after the closing brace.
 */
package ai.garvevel.kits.directions.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

public final class LegAnnotationTypeAdapter extends TypeAdapter<LegAnnotation> {

  /**
   * Filled by whichever of write or read needs it first, and null until then. It is volatile so a
   * reference stored by one thread is seen by others.
   */
  public volatile TypeAdapter<List<Double>> doubleListAdapter;
  public volatile TypeAdapter<List<String>> stringListAdapter;
  /**
   * Source of the list adapters. It must be non-null, because the first lookup calls it.
   */
  public final Gson gson;

  public LegAnnotationTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public String toString() {
    return "TypeAdapter(" + "LegAnnotation" + ")";
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(final JsonWriter jsonWriter, final LegAnnotation object) throws IOException {
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("distance");
    // Whether a null member's name is written at all depends on the writer's serializeNulls
    // setting. Read treats a JSON null and a missing name alike.
    if (object.distance() == null) {
      jsonWriter.nullValue();
    } else {
      // Copied into a local so the null test and the call use one reference, even if another
      // thread stores the field in between.
      TypeAdapter<List<Double>> adapter = this.doubleListAdapter;
      if (adapter == null) {
        // getAdapter on a parameterized token returns a wildcard type, hence the unchecked cast
        // that the method annotation allows.
        adapter = this.doubleListAdapter = (TypeAdapter<List<Double>>) this.gson.getAdapter(
            TypeToken.getParameterized(List.class, Double.class));
      }
      adapter.write(jsonWriter, object.distance());
    }
    jsonWriter.name("duration");
    if (object.duration() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<Double>> adapter = this.doubleListAdapter;
      if (adapter == null) {
        adapter = this.doubleListAdapter = (TypeAdapter<List<Double>>) this.gson.getAdapter(
            TypeToken.getParameterized(List.class, Double.class));
      }
      adapter.write(jsonWriter, object.duration());
    }
    jsonWriter.name("speed");
    if (object.speed() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<Double>> adapter = this.doubleListAdapter;
      if (adapter == null) {
        adapter = this.doubleListAdapter = (TypeAdapter<List<Double>>) this.gson.getAdapter(
            TypeToken.getParameterized(List.class, Double.class));
      }
      adapter.write(jsonWriter, object.speed());
    }
    jsonWriter.name("congestion");
    if (object.congestion() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<String>> adapter = this.stringListAdapter;
      if (adapter == null) {
        adapter = this.stringListAdapter = (TypeAdapter<List<String>>) this.gson.getAdapter(
            TypeToken.getParameterized(List.class, String.class));
      }
      adapter.write(jsonWriter, object.congestion());
    }
    jsonWriter.endObject();
  }

  @Override
  @SuppressWarnings("unchecked")
  public LegAnnotation read(final JsonReader jsonReader) throws IOException {
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    jsonReader.beginObject();
    List<Double> distance = null;
    List<Double> duration = null;
    List<Double> speed = null;
    List<String> congestion = null;
    // Example: {"distance":[1.5,2.0],"speed":null,"foo":3} gives distance [1.5,2.0]. Speed is
    // skipped by the null check and stays null, foo is discarded by the default case, and duration
    // and congestion stay null. A repeated name overwrites the earlier value.
    while (jsonReader.hasNext()) {
      String _name = jsonReader.nextName();
      // Skipping here keeps null away from the list adapters and leaves the local at null.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      switch (_name) {
        case "distance": {
          TypeAdapter<List<Double>> adapter = this.doubleListAdapter;
          if (adapter == null) {
            adapter = this.doubleListAdapter = (TypeAdapter<List<Double>>) this.gson.getAdapter(
                TypeToken.getParameterized(List.class, Double.class));
          }
          distance = adapter.read(jsonReader);
          break;
        }
        case "duration": {
          TypeAdapter<List<Double>> adapter = this.doubleListAdapter;
          if (adapter == null) {
            adapter = this.doubleListAdapter = (TypeAdapter<List<Double>>) this.gson.getAdapter(
                TypeToken.getParameterized(List.class, Double.class));
          }
          duration = adapter.read(jsonReader);
          break;
        }
        case "speed": {
          TypeAdapter<List<Double>> adapter = this.doubleListAdapter;
          if (adapter == null) {
            adapter = this.doubleListAdapter = (TypeAdapter<List<Double>>) this.gson.getAdapter(
                TypeToken.getParameterized(List.class, Double.class));
          }
          speed = adapter.read(jsonReader);
          break;
        }
        case "congestion": {
          TypeAdapter<List<String>> adapter = this.stringListAdapter;
          if (adapter == null) {
            adapter = this.stringListAdapter = (TypeAdapter<List<String>>) this.gson.getAdapter(
                TypeToken.getParameterized(List.class, String.class));
          }
          congestion = adapter.read(jsonReader);
          break;
        }
        default: {
          // Consumes an unknown member of any shape, nested ones included, so the reader stays in
          // step for the next name.
          jsonReader.skipValue();
        }
      }
    }
    jsonReader.endObject();
    // Missing or null members arrive here as null.
    return new AutoValue_LegAnnotation(distance, duration, speed, congestion);
  }
}
