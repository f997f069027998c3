/*
 * Converts IntersectionLanes to and from JSON objects with the keys valid, active,
 * valid_indication and indications. Reading collects them into locals and builds the lane once
 * the object closes; writing emits every key in that order.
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

/**
 * Reads and writes one lane as a JSON object. Writing always emits all four keys, using null for
 * missing values; reading accepts the keys in any order and ignores unknown ones.
 */
public final class IntersectionLanesTypeAdapter extends TypeAdapter<IntersectionLanes> {

  /**
   * Supplies the nested adapters, so they follow this Gson instance's configuration.
   */
  public final Gson gson;
  /**
   * Fetched from gson on first use and shared by read and write; volatile so that an adapter
   * stored by one thread is seen by the others.
   */
  public volatile TypeAdapter<Boolean> booleanAdapter;
  /**
   * Filled lazily and shared by valid_indication on both the read and write sides.
   */
  public volatile TypeAdapter<String> stringAdapter;
  /**
   * Needs a parameterized TypeToken, because List<String> cannot be named as a class literal.
   */
  public volatile TypeAdapter<List<String>> stringListAdapter;

  /**
   * Fetches nothing up front; each nested adapter is looked up on first use.
   */
  public IntersectionLanesTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public String toString() {
    return "TypeAdapter(" + "IntersectionLanes" + ")";
  }

  /**
   * A null lane is written as a JSON null, with no object around it.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void write(JsonWriter jsonWriter, IntersectionLanes object) throws IOException {
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    // Keys are written even when their values are null. read treats a null member the same as an
    // absent one, so such a lane reads back with the same null fields.
    jsonWriter.beginObject();
    jsonWriter.name("valid");
    if (object.valid() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Boolean> adapter = this.booleanAdapter;
      if (adapter == null) {
        // If two threads reach this point together, both fetch from the same gson and both store
        // the result; whichever store happens last stays.
        adapter = this.booleanAdapter = this.gson.getAdapter(Boolean.class);
      }
      adapter.write(jsonWriter, object.valid());
    }
    jsonWriter.name("active");
    if (object.active() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Boolean> adapter = this.booleanAdapter;
      if (adapter == null) {
        adapter = this.booleanAdapter = this.gson.getAdapter(Boolean.class);
      }
      adapter.write(jsonWriter, object.active());
    }
    jsonWriter.name("valid_indication");
    if (object.validIndication() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.validIndication());
    }
    jsonWriter.name("indications");
    if (object.indications() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<String>> adapter = this.stringListAdapter;
      if (adapter == null) {
        // Gson returns TypeAdapter<?> for a parameterized token, so the cast is unchecked; the
        // annotation on write suppresses the warning.
        adapter = this.stringListAdapter = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
      }
      adapter.write(jsonWriter, object.indications());
    }
    jsonWriter.endObject();
  }

  /**
   * Builds nothing until the whole object has been read, so a lane is never half-filled.
   */
  @Override
  @SuppressWarnings("unchecked")
  public IntersectionLanes read(JsonReader jsonReader) throws IOException {
    // A top-level JSON null yields a null lane rather than an exception.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    jsonReader.beginObject();
    Boolean valid = null;
    Boolean active = null;
    String validIndication = null;
    List<String> indications = null;
    // Members are handled in whatever order they arrive; if a key repeats, the last value
    // overwrites the earlier one.
    while (jsonReader.hasNext()) {
      String _name = jsonReader.nextName();
      // A null member is consumed and left unset, the same as an absent one.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      // Names must match exactly, including case; a key such as validIndication falls through to
      // default and is skipped.
      switch (_name) {
        case "valid": {
          TypeAdapter<Boolean> adapter = this.booleanAdapter;
          if (adapter == null) {
            adapter = this.booleanAdapter = this.gson.getAdapter(Boolean.class);
          }
          valid = adapter.read(jsonReader);
          break;
        }
        case "active": {
          TypeAdapter<Boolean> adapter = this.booleanAdapter;
          if (adapter == null) {
            adapter = this.booleanAdapter = this.gson.getAdapter(Boolean.class);
          }
          active = adapter.read(jsonReader);
          break;
        }
        case "valid_indication": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          validIndication = adapter.read(jsonReader);
          break;
        }
        case "indications": {
          TypeAdapter<List<String>> adapter = this.stringListAdapter;
          if (adapter == null) {
            adapter = this.stringListAdapter = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
          }
          indications = adapter.read(jsonReader);
          break;
        }
        default: {
          // Unknown members are skipped whole, nested values included.
          jsonReader.skipValue();
        }
      }
    }
    // Consumes the closing brace so the reader is positioned after this object for the enclosing
    // adapter.
    jsonReader.endObject();
    // Keys that were missing stay null. For example, {"valid":true,"indications":["left"]} gives
    // valid true, active null, validIndication null and indications ["left"].
    return new AutoValue_IntersectionLanes(valid, active, validIndication, indications);
  }
}
