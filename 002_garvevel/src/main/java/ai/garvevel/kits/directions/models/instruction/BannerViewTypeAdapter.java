/*
 * Converts BannerView to and from JSON objects with the keys text, type, modifier and components.
 * Reading collects them into locals and builds the value once the object closes.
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
 * Unlike the BannerText and BannerInstructions adapters it has no builder to fill; read gathers
 * values in locals and calls the AutoValue_BannerView constructor directly.
 */
public final class BannerViewTypeAdapter extends TypeAdapter<BannerView> {

  public final Gson gson;
  /**
   * Fetched from gson on first use and shared by read and write; volatile so that an adapter
   * stored by one thread is seen by the others.
   */
  public volatile TypeAdapter<String> stringAdapter;
  /**
   * Shared by write and read for the components key; getAdapter on the parameterized TypeToken
   * returns a wildcard type, hence the unchecked casts where it is stored.
   */
  public volatile TypeAdapter<List<BannerComponents>> bannerComponentsListAdapter;

  public BannerViewTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public String toString() {
    return "TypeAdapter(" + "BannerView" + ")";
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(JsonWriter jsonWriter, BannerView object) throws IOException {
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("text");
    if (object.text() == null) {
      jsonWriter.nullValue();
    } else {
      // text, type and modifier share stringAdapter; whichever branch runs first, in write or
      // read, fills the cache.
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
    jsonWriter.name("components");
    if (object.components() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<BannerComponents>> adapter = this.bannerComponentsListAdapter;
      if (adapter == null) {
        adapter = this.bannerComponentsListAdapter = (TypeAdapter<List<BannerComponents>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, BannerComponents.class));
      }
      adapter.write(jsonWriter, object.components());
    }
    jsonWriter.endObject();
  }

  @Override
  @SuppressWarnings("unchecked")
  public BannerView read(JsonReader jsonReader) throws IOException {
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    jsonReader.beginObject();
    // These locals stand in for a builder: each starts null, and after the loop holds the last
    // value read for its key, or null if the key was missing or null.
    String text = null;
    String type = null;
    String modifier = null;
    List<BannerComponents> components = null;
    while (jsonReader.hasNext()) {
      // Member names are matched exactly; any other name, including a differently cased one, falls
      // to the default branch.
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
          text = adapter.read(jsonReader);
          break;
        }
        case "type": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          type = adapter.read(jsonReader);
          break;
        }
        case "modifier": {
          TypeAdapter<String> adapter = this.stringAdapter;
          if (adapter == null) {
            adapter = this.stringAdapter = this.gson.getAdapter(String.class);
          }
          modifier = adapter.read(jsonReader);
          break;
        }
        case "components": {
          TypeAdapter<List<BannerComponents>> adapter = this.bannerComponentsListAdapter;
          if (adapter == null) {
            adapter = this.bannerComponentsListAdapter = (TypeAdapter<List<BannerComponents>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, BannerComponents.class));
          }
          // An empty JSON array gives an empty list here, while a missing or null components
          // member leaves the local null.
          components = adapter.read(jsonReader);
          break;
        }
        default: {
          // Unknown members are skipped whole, nested values included.
          jsonReader.skipValue();
        }
      }
    }
    // Consumes the closing brace so the parent reader resumes after this object.
    jsonReader.endObject();
    // Arguments go as text, type, modifier, components, which must match the constructor's
    // parameter order; swapping two of the strings would still compile and mix the fields.
    return new AutoValue_BannerView(text, type, modifier, components);
  }
}
