/*
 * Converts a RoadInfoTruckRoute to and from a JSON object with the members offset, length and
 * value, using Gson. read accepts the members in any order, fills three locals and builds an
 * AutoValue_RoadInfoTruckRoute at the end, while write always emits the same three names in a
 * fixed order. The Double and List<String> adapters are looked up from the shared Gson on first
 * use and kept in volatile fields, so read and write reuse the same lookups.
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

public final class RoadInfoTruckRouteTypeAdapter extends TypeAdapter<RoadInfoTruckRoute> {

  private final Gson gson;
  /**
   * Shared by offset and length, so whichever of them is met first fills this cache; it stays null
   * until then.
   */
  private volatile TypeAdapter<Double> doubleAdapter;
  private volatile TypeAdapter<List<String>> listAdapter;

  public RoadInfoTruckRouteTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  @SuppressWarnings("unchecked")
  public RoadInfoTruckRoute read(JsonReader jsonReader) throws IOException {
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    jsonReader.beginObject();
    Double offset = null;
    Double length = null;
    List<String> value = null;
    while (jsonReader.hasNext()) {
      // If a name appears twice, the later value overwrites the earlier one in its local.
      String _name = jsonReader.nextName();
      // A JSON null member is consumed and skipped, so its local stays null, the same result as
      // when the member is absent.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      switch (_name) {
        case "offset": {
          // Copying the volatile field into a local reads it only once; two threads racing here
          // just repeat the Gson lookup.
          TypeAdapter<Double> doubleAdapter = this.doubleAdapter;
          if (doubleAdapter == null) {
            this.doubleAdapter = doubleAdapter = this.gson.getAdapter(Double.class);
          }
          offset = doubleAdapter.read(jsonReader);
          break;
        }
        case "length": {
          TypeAdapter<Double> doubleAdapter = this.doubleAdapter;
          if (doubleAdapter == null) {
            this.doubleAdapter = doubleAdapter = this.gson.getAdapter(Double.class);
          }
          length = doubleAdapter.read(jsonReader);
          break;
        }
        case "value": {
          TypeAdapter<List<String>> listAdapter = this.listAdapter;
          if (listAdapter == null) {
            // getParameterized yields a wildcard token, which is why this unchecked cast to the
            // List<String> adapter is needed.
            this.listAdapter = listAdapter = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
          }
          value = listAdapter.read(jsonReader);
          break;
        }
        default: {
          // Unknown members are skipped whole, including nested objects or arrays, so extra fields
          // in the input don't disturb parsing.
          jsonReader.skipValue();
          break;
        }
      }
    }
    jsonReader.endObject();
    return new AutoValue_RoadInfoTruckRoute(offset, length, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(JsonWriter jsonWriter, RoadInfoTruckRoute object) throws IOException {
    // A null route becomes JSON null, which read turns back into null.
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("offset");
    // A null field is still written by name with a null value; whether that pair reaches the
    // output depends on the writer's serializeNulls setting, and reading it back gives null either
    // way.
    if (object.offset() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Double> doubleAdapter = this.doubleAdapter;
      if (doubleAdapter == null) {
        this.doubleAdapter = doubleAdapter = this.gson.getAdapter(Double.class);
      }
      doubleAdapter.write(jsonWriter, object.offset());
    }
    jsonWriter.name("length");
    if (object.length() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Double> doubleAdapter = this.doubleAdapter;
      if (doubleAdapter == null) {
        this.doubleAdapter = doubleAdapter = this.gson.getAdapter(Double.class);
      }
      doubleAdapter.write(jsonWriter, object.length());
    }
    jsonWriter.name("value");
    if (object.value() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<String>> listAdapter = this.listAdapter;
      if (listAdapter == null) {
        this.listAdapter = listAdapter = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
      }
      listAdapter.write(jsonWriter, object.value());
    }
    jsonWriter.endObject();
  }

  @Override
  public String toString() {
    return "TypeAdapter(RoadInfoTruckRoute)";
  }
}
