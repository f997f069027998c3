/*
 * Converts a RoadInfo to and from a JSON object whose max_speed and truck_route members are arrays
 * of RoadInfoMaxSpeed and RoadInfoTruckRoute elements. Each array goes through a list adapter
 * fetched from the shared Gson instance on first use and kept in a field. Elements are therefore
 * handled by whatever adapter that Gson resolves for their type. The snake_case JSON names map to
 * the camelCase accessors in both directions.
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

public final class RoadInfoTypeAdapter extends TypeAdapter<RoadInfo> {

  /**
   * Filled lazily by whichever of write or read needs it first, and stays null until then.
   */
  public volatile TypeAdapter<List<RoadInfoMaxSpeed>> maxSpeedListAdapter;
  public volatile TypeAdapter<List<RoadInfoTruckRoute>> truckRouteListAdapter;
  public final Gson gson;

  public RoadInfoTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public String toString() {
    return "TypeAdapter(" + "RoadInfo" + ")";
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(final JsonWriter jsonWriter, final RoadInfo object) throws IOException {
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("max_speed");
    // A null list is written as JSON null, not as an empty array, so null and empty stay distinct
    // on a round trip.
    if (object.maxSpeed() == null) {
      jsonWriter.nullValue();
    } else {
      // Read into a local before the check, so the test and the call use the same reference.
      TypeAdapter<List<RoadInfoMaxSpeed>> adapter = this.maxSpeedListAdapter;
      if (adapter == null) {
        // The wildcard-typed result of getAdapter needs the unchecked cast that the method
        // annotation permits.
        adapter = this.maxSpeedListAdapter = (TypeAdapter<List<RoadInfoMaxSpeed>>) this.gson.getAdapter(
          TypeToken.getParameterized(List.class, RoadInfoMaxSpeed.class));
      }
      adapter.write(jsonWriter, object.maxSpeed());
    }
    jsonWriter.name("truck_route");
    if (object.truckRoute() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<RoadInfoTruckRoute>> adapter = this.truckRouteListAdapter;
      if (adapter == null) {
        adapter = this.truckRouteListAdapter = (TypeAdapter<List<RoadInfoTruckRoute>>) this.gson.getAdapter(
          TypeToken.getParameterized(List.class, RoadInfoTruckRoute.class));
      }
      adapter.write(jsonWriter, object.truckRoute());
    }
    jsonWriter.endObject();
  }

  @Override
  @SuppressWarnings("unchecked")
  public RoadInfo read(final JsonReader jsonReader) throws IOException {
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    jsonReader.beginObject();
    List<RoadInfoMaxSpeed> maxSpeed = null;
    List<RoadInfoTruckRoute> truckRoute = null;
    // Names may come in any order, and a repeated name keeps its last value.
    while (jsonReader.hasNext()) {
      String _name = jsonReader.nextName();
      // A null member is consumed and left as null, the same as an absent one.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      switch (_name) {
        case "max_speed": {
          TypeAdapter<List<RoadInfoMaxSpeed>> adapter = this.maxSpeedListAdapter;
          if (adapter == null) {
            adapter = this.maxSpeedListAdapter = (TypeAdapter<List<RoadInfoMaxSpeed>>) this.gson.getAdapter(
              TypeToken.getParameterized(List.class, RoadInfoMaxSpeed.class));
          }
          maxSpeed = adapter.read(jsonReader);
          break;
        }
        case "truck_route": {
          TypeAdapter<List<RoadInfoTruckRoute>> adapter = this.truckRouteListAdapter;
          if (adapter == null) {
            adapter = this.truckRouteListAdapter = (TypeAdapter<List<RoadInfoTruckRoute>>) this.gson.getAdapter(
              TypeToken.getParameterized(List.class, RoadInfoTruckRoute.class));
          }
          truckRoute = adapter.read(jsonReader);
          break;
        }
        default: {
          // Skips any other member, including nested objects and arrays, so unknown names do not
          // stop parsing.
          jsonReader.skipValue();
        }
      }
    }
    jsonReader.endObject();
    // Example: {"max_speed":[{"value":50}],"extra":{}} gives a one-element maxSpeed list and a
    // null truckRoute.
    return new AutoValue_RoadInfo(maxSpeed, truckRoute);
  }
}
