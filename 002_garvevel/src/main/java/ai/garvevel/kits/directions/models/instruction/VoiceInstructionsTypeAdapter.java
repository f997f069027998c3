/*
 * Converts VoiceInstructions to and from JSON such as
 * {"distance_along_geometry":200,"unit":"meters","instruction":"Turn left"}, the form the routing
 * service and the offline engine write. The announcement is keyed "instruction". Reading fills a
 * VoiceInstructionsBuilder; writing emits the four keys in a fixed order.
 */
package ai.garvevel.kits.directions.models.instruction;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class VoiceInstructionsTypeAdapter extends TypeAdapter<VoiceInstructions> {

  /**
   * Used only to look up the Double and String adapters, once each.
   */
  public final Gson gson;
  /**
   * Fetched from gson on first use and shared by read and write; volatile so that an adapter
   * stored by one thread is seen by the others.
   */
  public volatile TypeAdapter<Double> doubleAdapter;
  /**
   * The announcement, ssmlAnnouncement and unit fields all use this one adapter.
   */
  public volatile TypeAdapter<String> stringAdapter;

  public VoiceInstructionsTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public String toString() {
    return "TypeAdapter(" + "VoiceInstructions" + ")";
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(JsonWriter jsonWriter, VoiceInstructions object) throws IOException {
    // A null value is written as a JSON null, not as an empty object.
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("distance_along_geometry");
    // A null property is written as an explicit null and not left out, so the output always has
    // all four keys. For example, an object with only a unit of "meters" gives
    // {"distance_along_geometry":null,"instruction":null,"ssml_announcement":null,"unit":"meters"}.
    if (object.distanceAlongGeometry() == null) {
      jsonWriter.nullValue();
    } else {
      // The field is read once into a local, so the null check and the write use the same adapter
      // even if another thread stores one in between.
      TypeAdapter<Double> adapter = this.doubleAdapter;
      if (adapter == null) {
        adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
      }
      adapter.write(jsonWriter, object.distanceAlongGeometry());
    }
    // The announcement is written under "instruction", the same key that read maps back to
    // announcement.
    jsonWriter.name("instruction");
    if (object.announcement() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.announcement());
    }
    jsonWriter.name("ssml_announcement");
    if (object.ssmlAnnouncement() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.ssmlAnnouncement());
    }
    jsonWriter.name("unit");
    if (object.unit() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.unit());
    }
    jsonWriter.endObject();
  }

  @Override
  @SuppressWarnings("unchecked")
  public VoiceInstructions read(JsonReader jsonReader) throws IOException {
    // A top-level JSON null gives null and not a VoiceInstructions with every field null.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    // Gson's JsonReader throws if the next token is anything other than an object.
    jsonReader.beginObject();
    VoiceInstructionsBuilder builder = new VoiceInstructionsBuilder();
    while (jsonReader.hasNext()) {
      // If a key appears twice, the later value wins, because each case simply assigns the builder
      // field.
      String _name = jsonReader.nextName();
      // A null member is consumed and left unset, the same as an absent one.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      // Names are matched exactly and are case-sensitive. A key spelled differently, such as
      // "Unit", goes to the default branch and is skipped.
      switch (_name) {
        case "distance_along_geometry": {
          TypeAdapter<Double> adapter = this.doubleAdapter;
          if (adapter == null) {
            adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
          }
          builder.distanceAlongGeometry = adapter.read(jsonReader);
          break;
        }
        case "instruction": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.announcement = adapter.read(jsonReader);
          break;
        }
        case "ssml_announcement": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.ssmlAnnouncement = adapter.read(jsonReader);
          break;
        }
        case "unit": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.unit = adapter.read(jsonReader);
          break;
        }
        default: {
          // Unknown members are skipped whole, nested values included.
          jsonReader.skipValue();
        }
      }
    }
    jsonReader.endObject();
    // Keys that were absent, null or unknown leave their fields null. For example,
    // {"unit":"feet","instruction":null} gives unit "feet" and null for the other three.
    return builder.build();
  }
}
