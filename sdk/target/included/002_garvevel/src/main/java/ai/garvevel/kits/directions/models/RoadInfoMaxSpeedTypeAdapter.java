/*
 * Converts a RoadInfoMaxSpeed to and from a flat JSON object with three numeric members: offset,
 * length and value. One Double adapter serves all three members in both directions; it is fetched
 * from the shared Gson instance on first use and cached. No cast is needed here, since
 * getAdapter(Double.class) is already typed.
 */
package ai.garvevel.kits.directions.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class RoadInfoMaxSpeedTypeAdapter extends TypeAdapter<RoadInfoMaxSpeed> {

  /**
   * Volatile so a cached reference stored by one thread is visible to others. It is null until
   * first needed.
   */
  public volatile TypeAdapter<Double> doubleAdapter;
  public final Gson gson;

  public RoadInfoMaxSpeedTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public String toString() {
    return "TypeAdapter(" + "RoadInfoMaxSpeed" + ")";
  }

  @Override
  public void write(final JsonWriter jsonWriter, final RoadInfoMaxSpeed object) throws IOException {
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("offset");
    // A null number is written as JSON null, never as 0, so an absent value survives a round trip.
    if (object.offset() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Double> adapter = this.doubleAdapter;
      if (adapter == null) {
        adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
      }
      adapter.write(jsonWriter, object.offset());
    }
    jsonWriter.name("length");
    if (object.length() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Double> adapter = this.doubleAdapter;
      if (adapter == null) {
        adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
      }
      adapter.write(jsonWriter, object.length());
    }
    jsonWriter.name("value");
    if (object.value() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Double> adapter = this.doubleAdapter;
      if (adapter == null) {
        adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
      }
      adapter.write(jsonWriter, object.value());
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
    Double offset = null;
    Double length = null;
    Double value = null;
    // Example: {"offset":10,"value":null,"unit":"kph"} gives offset 10.0. Value stays null through
    // the null check, unit is skipped by the default case, and length is null because it never
    // appears.
    while (jsonReader.hasNext()) {
      String _name = jsonReader.nextName();
      // Nulls are consumed here, so the Double adapter never receives one.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      switch (_name) {
        case "offset": {
          TypeAdapter<Double> adapter = this.doubleAdapter;
          if (adapter == null) {
            adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
          }
          offset = adapter.read(jsonReader);
          break;
        }
        case "length": {
          TypeAdapter<Double> adapter = this.doubleAdapter;
          if (adapter == null) {
            adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
          }
          length = adapter.read(jsonReader);
          break;
        }
        case "value": {
          TypeAdapter<Double> adapter = this.doubleAdapter;
          if (adapter == null) {
            adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
          }
          value = adapter.read(jsonReader);
          break;
        }
        default: {
          jsonReader.skipValue();
        }
      }
    }
    jsonReader.endObject();
    // All three are boxed and may be null when passed on.
    return new AutoValue_RoadInfoMaxSpeed(offset, length, value);
  }
}
