/*
 * Converts BannerInstructions to and from JSON objects with the keys distance_along_geometry,
 * primary, secondary, sub and view; the parts go through the BannerText and BannerView adapters of
 * the same Gson. Reading fills a BannerInstructionsBuilder; writing emits every key in that order.
 */
package ai.garvevel.kits.directions.models.instruction;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Each instance is tied to one Gson and keeps no state between calls except the delegate adapters
 * it caches, so read and write can be called in any order.
 */
public final class BannerInstructionsTypeAdapter extends TypeAdapter<BannerInstructions> {

  /**
   * Used only to look up delegate adapters, and only on first need, never in the constructor.
   */
  public final Gson gson;
  /**
   * Fetched from gson on first use and shared by read and write; volatile so that an adapter
   * stored by one thread is seen by the others.
   */
  public volatile TypeAdapter<Double> doubleAdapter;
  /**
   * One cached adapter serves primary, secondary and sub alike, since all three are BannerText, in
   * both write and read.
   */
  public volatile TypeAdapter<BannerText> bannerTextAdapter;
  public volatile TypeAdapter<BannerView> bannerViewAdapter;

  public BannerInstructionsTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public String toString() {
    return "TypeAdapter(" + "BannerInstructions" + ")";
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(JsonWriter jsonWriter, BannerInstructions object) throws IOException {
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("distance_along_geometry");
    {
      // Two threads may both find the cache empty and each fetch and store an adapter for Double;
      // the last store stays, and both go on writing with an adapter they fetched.
      TypeAdapter<Double> adapter = this.doubleAdapter;
      if (adapter == null) {
        adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
      }
      // The primitive distance is boxed here, so it needs no null check; an unset distance goes
      // out as 0.0.
      adapter.write(jsonWriter, object.distanceAlongGeometry());
    }
    jsonWriter.name("primary");
    if (object.primary() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<BannerText> adapter = this.bannerTextAdapter;
      if (adapter == null) {
        adapter = this.bannerTextAdapter = this.gson.getAdapter(BannerText.class);
      }
      adapter.write(jsonWriter, object.primary());
    }
    jsonWriter.name("secondary");
    if (object.secondary() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<BannerText> adapter = this.bannerTextAdapter;
      if (adapter == null) {
        adapter = this.bannerTextAdapter = this.gson.getAdapter(BannerText.class);
      }
      adapter.write(jsonWriter, object.secondary());
    }
    jsonWriter.name("sub");
    if (object.sub() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<BannerText> adapter = this.bannerTextAdapter;
      if (adapter == null) {
        adapter = this.bannerTextAdapter = this.gson.getAdapter(BannerText.class);
      }
      adapter.write(jsonWriter, object.sub());
    }
    jsonWriter.name("view");
    if (object.view() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<BannerView> adapter = this.bannerViewAdapter;
      if (adapter == null) {
        adapter = this.bannerViewAdapter = this.gson.getAdapter(BannerView.class);
      }
      adapter.write(jsonWriter, object.view());
    }
    jsonWriter.endObject();
  }

  @Override
  @SuppressWarnings("unchecked")
  public BannerInstructions read(JsonReader jsonReader) throws IOException {
    // The null token is consumed before returning so the enclosing reader is positioned on the
    // next token.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    jsonReader.beginObject();
    // A fresh builder per call: keys absent from the JSON leave the distance at 0.0 and the parts
    // at null.
    BannerInstructionsBuilder builder = new BannerInstructionsBuilder();
    while (jsonReader.hasNext()) {
      String _name = jsonReader.nextName();
      // A null member is consumed and left unset, the same as an absent one.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      switch (_name) {
        case "distance_along_geometry": {
          TypeAdapter<Double> adapter = this.doubleAdapter;
          if (adapter == null) {
            adapter = this.doubleAdapter = this.gson.getAdapter(Double.class);
          }
          // The Double read here is unboxed into the primitive field; it cannot be null because
          // null tokens were skipped above. A repeated key overwrites the earlier value, so the
          // last occurrence wins, as in every case of this switch.
          builder.distanceAlongGeometry = adapter.read(jsonReader);
          break;
        }
        case "primary": {
          TypeAdapter<BannerText> adapter = this.bannerTextAdapter;
          if (adapter == null) {
            adapter = this.bannerTextAdapter = this.gson.getAdapter(BannerText.class);
          }
          builder.primary = adapter.read(jsonReader);
          break;
        }
        case "secondary": {
          TypeAdapter<BannerText> adapter = this.bannerTextAdapter;
          if (adapter == null) {
            adapter = this.bannerTextAdapter = this.gson.getAdapter(BannerText.class);
          }
          builder.secondary = adapter.read(jsonReader);
          break;
        }
        case "sub": {
          TypeAdapter<BannerText> adapter = this.bannerTextAdapter;
          if (adapter == null) {
            adapter = this.bannerTextAdapter = this.gson.getAdapter(BannerText.class);
          }
          builder.sub = adapter.read(jsonReader);
          break;
        }
        case "view": {
          TypeAdapter<BannerView> adapter = this.bannerViewAdapter;
          if (adapter == null) {
            adapter = this.bannerViewAdapter = this.gson.getAdapter(BannerView.class);
          }
          builder.view = adapter.read(jsonReader);
          break;
        }
        default: {
          // Unknown members are skipped whole, nested values included.
          jsonReader.skipValue();
        }
      }
    }
    // Consumes the closing brace; without it the parent adapter would meet this object's end
    // instead of its own next token.
    jsonReader.endObject();
    return builder.build();
  }
}
