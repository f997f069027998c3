/*
 * Converts BannerComponents to and from JSON objects with snake_case keys: text, type, sub_type,
 * abbreviation, abbreviation_priority, image_base_url, image_url, directions, active, reference.
 * Reading fills a ComponentBuilder; writing emits every key in that order.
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
 * Handles one BannerComponents per call. The gson instance passed in supplies the String, Integer,
 * List of String and Boolean adapters used for the members.
 */
public final class BannerComponentsTypeAdapter extends TypeAdapter<BannerComponents> {

  /**
   * Used here only to look up member adapters.
   */
  public final Gson gson;
  /**
   * Fetched from gson on first use and shared by read and write; volatile so that an adapter
   * stored by one thread is seen by the others.
   */
  public volatile TypeAdapter<String> stringAdapter;
  /**
   * Cached the same way as stringAdapter, for abbreviation_priority.
   */
  public volatile TypeAdapter<Integer> integerAdapter;
  /**
   * Cached adapter for the directions array, looked up with a parameterized List<String> type.
   */
  public volatile TypeAdapter<List<String>> stringListAdapter;
  /**
   * Cached adapter for active.
   */
  public volatile TypeAdapter<Boolean> booleanAdapter;

  /**
   * Fetches no adapter here. Each cache stays null until a read or write first needs that type, so
   * a component with only string members never looks up the Integer, List or Boolean adapters.
   */
  public BannerComponentsTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public String toString() {
    // Names the handled type for debug output: TypeAdapter(BannerComponents).
    return "TypeAdapter(" + "BannerComponents" + ")";
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(JsonWriter jsonWriter, BannerComponents object) throws IOException {
    // A null component is written as JSON null rather than an empty object, which matches read
    // returning null for a JSON null.
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    // Every key is written even when its value is null, so the output always has all ten keys,
    // e.g. a component with only text set becomes {"text":"Exit","type":null,...}.
    jsonWriter.beginObject();
    jsonWriter.name("text");
    if (object.text() == null) {
      jsonWriter.nullValue();
    } else {
      // Reads the volatile field once into a local, fetches and stores an adapter only if it is
      // still null, then uses the local. Two threads may both fetch, and each writes with the
      // adapter it holds.
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.text());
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
    jsonWriter.name("sub_type");
    if (object.subType() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.subType());
    }
    jsonWriter.name("abbreviation");
    if (object.abbreviation() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.abbreviation());
    }
    jsonWriter.name("abbreviation_priority");
    if (object.abbreviationPriority() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Integer> adapter = this.integerAdapter;
      if (adapter == null) {
        adapter = this.integerAdapter = this.gson.getAdapter(Integer.class);
      }
      adapter.write(jsonWriter, object.abbreviationPriority());
    }
    jsonWriter.name("image_base_url");
    if (object.imageBaseUrl() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.imageBaseUrl());
    }
    jsonWriter.name("image_url");
    if (object.imageUrl() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.imageUrl());
    }
    // directions is written as a JSON array through the List<String> adapter, or as null; an empty
    // list becomes [].
    jsonWriter.name("directions");
    if (object.directions() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<String>> adapter = this.stringListAdapter;
      if (adapter == null) {
        // TypeToken.getParameterized builds the List<String> type at run time, and gson returns a
        // wildcard-typed adapter for it. That is why this cast is unchecked and the method
        // suppresses the warning.
        adapter = this.stringListAdapter = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
      }
      adapter.write(jsonWriter, object.directions());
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
    jsonWriter.name("reference");
    if (object.reference() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> adapter = this.stringAdapter;
      if (adapter == null) {
        adapter = this.stringAdapter = this.gson.getAdapter(String.class);
      }
      adapter.write(jsonWriter, object.reference());
    }
    jsonWriter.endObject();
  }

  @Override
  @SuppressWarnings("unchecked")
  public BannerComponents read(JsonReader jsonReader) throws IOException {
    // A JSON null must be consumed with nextNull before returning; otherwise the reader would
    // still be positioned on it for the caller.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    // beginObject throws if the value is not an object, such as a string or array, so malformed
    // input fails here instead of yielding a component.
    jsonReader.beginObject();
    ComponentBuilder builder = new ComponentBuilder();
    // Members may come in any order. If a key repeats, the later value overwrites the earlier one,
    // because each case just assigns the builder field.
    while (jsonReader.hasNext()) {
      String _name = jsonReader.nextName();
      // A null member is consumed and left unset, the same as an absent one.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      // Key matching is exact and case-sensitive, so "subType" or "Text" falls through to default
      // and is skipped.
      switch (_name) {
        case "text": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          // Values go straight into the builder's public fields rather than through setters.
          builder.text = adapter.read(jsonReader);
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
        case "sub_type": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.subType = adapter.read(jsonReader);
          break;
        }
        case "abbreviation": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.abbreviation = adapter.read(jsonReader);
          break;
        }
        case "abbreviation_priority": {
          TypeAdapter<Integer> adapter = this.integerAdapter;
          if (adapter == null) {
            adapter = this.integerAdapter = this.gson.getAdapter(Integer.class);
          }
          builder.abbreviationPriority = adapter.read(jsonReader);
          break;
        }
        case "image_base_url": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.imageBaseUrl = adapter.read(jsonReader);
          break;
        }
        case "image_url": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          builder.imageUrl = adapter.read(jsonReader);
          break;
        }
        case "directions": {
          TypeAdapter<List<String>> adapter = this.stringListAdapter;
          if (adapter == null) {
            adapter = this.stringListAdapter = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
          }
          builder.directions = adapter.read(jsonReader);
          break;
        }
        case "active": {
          TypeAdapter<Boolean> adapter = this.booleanAdapter;
          if (adapter == null) {
            adapter = this.booleanAdapter = this.gson.getAdapter(Boolean.class);
          }
          builder.active = adapter.read(jsonReader);
          break;
        }
        case "reference": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          // The reference key fills the builder's field named ref.
          builder.ref = adapter.read(jsonReader);
          break;
        }
        default: {
          // Unknown members are skipped whole, nested values included.
          jsonReader.skipValue();
        }
      }
    }
    // Closes the object only after every member, including skipped ones, has been consumed; only
    // then is the builder turned into a value.
    jsonReader.endObject();
    return builder.build();
  }
}
