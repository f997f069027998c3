/*
 * Converts BannerText to and from JSON objects with the keys text, components, type, modifier,
 * degrees, driving_side and instruction. Reading fills a BannerTextBuilder; writing emits every
 * key in that order.
 */
package ai.garvevel.kits.directions.models.instruction;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Bound to one Gson; besides that reference it keeps only the three lazily fetched delegate
 * adapters, so one instance can serve many reads and writes.
 */
public final class BannerTextTypeAdapter extends TypeAdapter<BannerText> {

  public final Gson gson;
  /**
   * Fetched from gson on first use and shared by read and write; volatile so that an adapter
   * stored by one thread is seen by the others.
   */
  public volatile TypeAdapter<String> stringAdapter;
  /**
   * Obtained through TypeToken.getParameterized(List.class, BannerComponents.class), so Gson
   * builds a list adapter whose element adapter is the one it has for BannerComponents.
   */
  public volatile TypeAdapter<List<BannerComponents>> bannerComponentsListAdapter;
  /**
   * Used only for degrees; the five string keys all share stringAdapter.
   */
  public volatile TypeAdapter<Double> doubleAdapter;

  public BannerTextTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public String toString() {
    return "TypeAdapter(" + "BannerText" + ")";
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(JsonWriter jsonWriter, BannerText object) throws IOException {
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("text");
    if (object.text() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        // The cached stringAdapter is shared by text, type, modifier, driving_side and instruction
        // in both write and read; whichever of them runs first fills it.
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.text());
    }
    jsonWriter.name("components");
    if (object.components() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<BannerComponents>> adapter = this.bannerComponentsListAdapter;
      if (adapter == null) {
        // getAdapter on a parameterized TypeToken yields a wildcard-typed adapter, so this
        // unchecked cast, covered by the method's @SuppressWarnings, narrows it to the list type.
        adapter = this.bannerComponentsListAdapter = (TypeAdapter<List<BannerComponents>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, BannerComponents.class));
      }
      // The null check above covers only the list itself; its elements are left to the list
      // adapter.
      adapter.write(jsonWriter, object.components());
    }
    jsonWriter.name("type");
    if (object.type() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.type());
    }
    jsonWriter.name("modifier");
    if (object.modifier() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.modifier());
    }
    jsonWriter.name("degrees");
    if (object.degrees() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Double> adapter = this.doubleAdapter;
      if (adapter == null) {
        adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
      }
      adapter.write(jsonWriter, object.degrees());
    }
    jsonWriter.name("driving_side");
    if (object.drivingSide() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.drivingSide());
    }
    jsonWriter.name("instruction");
    if (object.instruction() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.instruction());
    }
    jsonWriter.endObject();
  }

  @Override
  @SuppressWarnings("unchecked")
  public BannerText read(JsonReader jsonReader) throws IOException {
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    jsonReader.beginObject();
    // Every field starts null, so missing keys give null accessors.
    BannerTextBuilder builder = new BannerTextBuilder();
    while (jsonReader.hasNext()) {
      String _name = jsonReader.nextName();
      // A null member is consumed and left unset, the same as an absent one.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      switch (_name) {
        case "text": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.text = adapter.read(jsonReader);
          break;
        }
        case "components": {
          TypeAdapter<List<BannerComponents>> adapter = this.bannerComponentsListAdapter;
          if (adapter == null) {
            adapter = this.bannerComponentsListAdapter = (TypeAdapter<List<BannerComponents>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, BannerComponents.class));
          }
          // A "components": null member never reaches here and leaves the list null, whereas
          // "components": [] yields an empty list; callers see these two cases differently.
          builder.components = adapter.read(jsonReader);
          break;
        }
        case "type": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.type = adapter.read(jsonReader);
          break;
        }
        case "modifier": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.modifier = adapter.read(jsonReader);
          break;
        }
        case "degrees": {
          TypeAdapter<Double> adapter = this.doubleAdapter;
          if (adapter == null) {
            adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
          }
          // A JSON integer such as 90 is read by the Double adapter as 90.0.
          builder.degrees = adapter.read(jsonReader);
          break;
        }
        case "driving_side": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.drivingSide = adapter.read(jsonReader);
          break;
        }
        case "instruction": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          // If a key repeats, this assignment overwrites the earlier one, so the last occurrence
          // wins, as with every case here.
          builder.instruction = adapter.read(jsonReader);
          break;
        }
        default: {
          // Unknown members are skipped whole, nested values included.
          jsonReader.skipValue();
        }
      }
    }
    // Consumes the closing brace; skipping it would leave the enclosing reader one token behind.
    jsonReader.endObject();
    // build runs even when no known key was present, giving a BannerText whose accessors are all
    // null.
    return builder.build();
  }
}
