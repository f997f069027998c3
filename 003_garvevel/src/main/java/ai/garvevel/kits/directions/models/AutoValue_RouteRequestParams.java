/*
 * Converts a route-request parameter object to and from JSON through Gson. The concrete class only
 * passes its 33 constructor values, in declaration order, to its superclass, which holds them and
 * provides the accessors used below. The nested adapter writes each property as a JSON member of
 * the same name, in a fixed order. It reads an object back by feeding each recognised member into
 * RouteRequestParams.builder() and then calling build(). Adapters for the property types come from
 * the supplied Gson on first use and are cached in per-type fields that write and read share.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Concrete final subtype used for RouteRequestParams instances; it adds no state or behaviour
 * beyond passing its constructor values up.
 */
final class AutoValue_RouteRequestParams extends $AutoValue_RouteRequestParams {

  /**
   * The arguments are positional, and many neighbours share a type (Strings, List<String>s, ints).
   * Reordering a parameter here without matching the super call would silently swap properties
   * instead of failing to compile. Only the annotated parameters are marked as allowed to be null;
   * the primitive ones (altCount, truckWeight, departureTime, crossBorder, truckAxleLoad) cannot
   * be null at all.
   */
  AutoValue_RouteRequestParams(
      String baseUrl,
      String mode,
      @Nullable List<Point> waypoints,
      @Nullable List<TravelledRawLocation> travelledRawLocations,
      @Nullable Point origin,
      @Nullable Point destination,
      @Nullable Boolean alternatives,
      int altCount,
      @Nullable Boolean simulation,
      @Nullable String language,
      @Nullable String unit,
      @Nullable List<RoutingBearing> bearings,
      @Nullable String geometry,
      @Nullable String originalShape,
      @Nullable String originalShapeType,
      @Nullable String overview,
      @Nullable String annotations,
      @Nullable List<String> avoid,
      String key,
      @Nullable List<String> approaches,
      @Nullable List<String> truckSize,
      int truckWeight,
      int departureTime,
      @Nullable String option,
      @Nullable String routeType,
      boolean crossBorder,
      float truckAxleLoad,
      @Nullable List<String> hazmatType,
      @Nullable String allow,
      @Nullable List<String> roadInfo,
      @Nullable Integer turnAngleRange,
      @Nullable String prefer,
      @Nullable List<String> truckType) {
    // Passes every argument on unchanged and in the same order; no checks run at this level.
    super(
        baseUrl,
        mode,
        waypoints,
        travelledRawLocations,
        origin,
        destination,
        alternatives,
        altCount,
        simulation,
        language,
        unit,
        bearings,
        geometry,
        originalShape,
        originalShapeType,
        overview,
        annotations,
        avoid,
        key,
        approaches,
        truckSize,
        truckWeight,
        departureTime,
        option,
        routeType,
        crossBorder,
        truckAxleLoad,
        hazmatType,
        allow,
        roadInfo,
        turnAngleRange,
        prefer,
        truckType);
  }

  /**
   * Maps each RouteRequestParams property to a JSON member of the same name. It keeps no per-call
   * state, only the Gson reference and lazily filled adapter caches, so one instance can serve
   * many write and read calls.
   */
  static final class GsonTypeAdapter extends TypeAdapter<RouteRequestParams> {
    /**
     * Supplies every delegate adapter, so nested types such as Point, TravelledRawLocation and
     * RoutingBearing are handled by whatever adapters this Gson has for them.
     */
    private final Gson gson;
    /**
     * Filled on first need and then reused by every String property in both directions. volatile
     * makes a value stored by one thread visible to the others. If two threads race on first use,
     * both may call gson.getAdapter, and each stores an adapter for the same type.
     */
    private volatile TypeAdapter<String> stringAdapter;
    /**
     * Obtained through a parameterized TypeToken so that the element type survives erasure; used
     * only for waypoints.
     */
    private volatile TypeAdapter<List<Point>> listPointAdapter;
    /**
     * Same parameterized pattern, used only for travelledRawLocations.
     */
    private volatile TypeAdapter<List<TravelledRawLocation>> listTravelledRawLocationAdapter;
    /**
     * Shared by origin and destination, so whichever is handled first fills it.
     */
    private volatile TypeAdapter<Point> pointAdapter;
    /**
     * Used only for the nullable Boolean properties alternatives and simulation.
     */
    private volatile TypeAdapter<Boolean> booleanAdapter;
    /**
     * Integer adapter for the primitive int properties altCount, truckWeight and departureTime,
     * whose values are boxed on the way in and out.
     */
    private volatile TypeAdapter<Integer> intAdapter;
    private volatile TypeAdapter<List<RoutingBearing>> listRoutingBearingAdapter;
    /**
     * One cache serves all six List<String> properties: avoid, approaches, truckSize, hazmatType,
     * roadInfo and truckType.
     */
    private volatile TypeAdapter<List<String>> listStringAdapter;
    /**
     * Holds the same kind of Boolean adapter as booleanAdapter, but cached in its own field for
     * the primitive crossBorder property.
     */
    private volatile TypeAdapter<Boolean> primitiveBooleanAdapter;
    private volatile TypeAdapter<Float> floatAdapter;
    /**
     * Second Integer cache, used only by the nullable turnAngleRange and filled independently of
     * intAdapter.
     */
    private volatile TypeAdapter<Integer> integerAdapter;

    /**
     * Every cache starts null and is filled lazily, so construction only keeps the Gson reference.
     */
    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter jsonWriter, RouteRequestParams object) throws IOException {
      // A null object becomes a bare JSON null rather than an empty object, and read turns that
      // back into null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      // Member names must match the case labels in read exactly; renaming one on only one side
      // breaks round-tripping for that property.
      jsonWriter.name("baseUrl");
      if (object.baseUrl() == null) {
        jsonWriter.nullValue();
      } else {
        // Reads the volatile field once into a local so that the null check and the write use the
        // same reference; every property below repeats this pattern.
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.baseUrl());
      }
      jsonWriter.name("mode");
      if (object.mode() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.mode());
      }
      // Lists are written as JSON arrays in list order, each element going through the adapter
      // Gson has for the element type.
      jsonWriter.name("waypoints");
      if (object.waypoints() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<List<Point>> listPointAdapter = this.listPointAdapter;
        if (listPointAdapter == null) {
          // The cast is unchecked because getAdapter with a runtime-built TypeToken gives back a
          // wildcard-typed adapter; the token names List<Point>, so the cast matches.
          listPointAdapter = this.listPointAdapter = (TypeAdapter<List<Point>>) gson.getAdapter(TypeToken.getParameterized(List.class, Point.class));
        }
        listPointAdapter.write(jsonWriter, object.waypoints());
      }
      jsonWriter.name("travelledRawLocations");
      if (object.travelledRawLocations() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<List<TravelledRawLocation>> listTravelledRawLocationAdapter = this.listTravelledRawLocationAdapter;
        if (listTravelledRawLocationAdapter == null) {
          listTravelledRawLocationAdapter = this.listTravelledRawLocationAdapter = (TypeAdapter<List<TravelledRawLocation>>) gson.getAdapter(TypeToken.getParameterized(List.class, TravelledRawLocation.class));
        }
        listTravelledRawLocationAdapter.write(jsonWriter, object.travelledRawLocations());
      }
      jsonWriter.name("origin");
      if (object.origin() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<Point> pointAdapter = this.pointAdapter;
        if (pointAdapter == null) {
          pointAdapter = this.pointAdapter = gson.getAdapter(Point.class);
        }
        pointAdapter.write(jsonWriter, object.origin());
      }
      jsonWriter.name("destination");
      if (object.destination() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<Point> pointAdapter = this.pointAdapter;
        if (pointAdapter == null) {
          pointAdapter = this.pointAdapter = gson.getAdapter(Point.class);
        }
        pointAdapter.write(jsonWriter, object.destination());
      }
      jsonWriter.name("alternatives");
      if (object.alternatives() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<Boolean> booleanAdapter = this.booleanAdapter;
        if (booleanAdapter == null) {
          booleanAdapter = this.booleanAdapter = gson.getAdapter(Boolean.class);
        }
        booleanAdapter.write(jsonWriter, object.alternatives());
      }
      jsonWriter.name("altCount");
      // altCount is a primitive int, so there is no null branch. It is boxed and always written as
      // a number; for example, 3 becomes "altCount":3.
      TypeAdapter<Integer> intAdapter = this.intAdapter;
      if (intAdapter == null) {
        intAdapter = this.intAdapter = gson.getAdapter(Integer.class);
      }
      intAdapter.write(jsonWriter, object.altCount());
      jsonWriter.name("simulation");
      if (object.simulation() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<Boolean> booleanAdapter = this.booleanAdapter;
        if (booleanAdapter == null) {
          booleanAdapter = this.booleanAdapter = gson.getAdapter(Boolean.class);
        }
        booleanAdapter.write(jsonWriter, object.simulation());
      }
      jsonWriter.name("language");
      if (object.language() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.language());
      }
      jsonWriter.name("unit");
      if (object.unit() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.unit());
      }
      // Each RoutingBearing element is serialized by whatever adapter Gson resolves for that type.
      jsonWriter.name("bearings");
      if (object.bearings() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<List<RoutingBearing>> listRoutingBearingAdapter = this.listRoutingBearingAdapter;
        if (listRoutingBearingAdapter == null) {
          listRoutingBearingAdapter = this.listRoutingBearingAdapter = (TypeAdapter<List<RoutingBearing>>) gson.getAdapter(TypeToken.getParameterized(List.class, RoutingBearing.class));
        }
        listRoutingBearingAdapter.write(jsonWriter, object.bearings());
      }
      jsonWriter.name("geometry");
      if (object.geometry() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.geometry());
      }
      jsonWriter.name("originalShape");
      if (object.originalShape() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.originalShape());
      }
      jsonWriter.name("originalShapeType");
      if (object.originalShapeType() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.originalShapeType());
      }
      jsonWriter.name("overview");
      if (object.overview() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.overview());
      }
      jsonWriter.name("annotations");
      if (object.annotations() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.annotations());
      }
      // An empty list is written as [] rather than null, so on reading it comes back as an empty
      // list, distinct from an absent one.
      jsonWriter.name("avoid");
      if (object.avoid() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
        if (listStringAdapter == null) {
          listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
        }
        listStringAdapter.write(jsonWriter, object.avoid());
      }
      jsonWriter.name("key");
      if (object.key() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.key());
      }
      jsonWriter.name("approaches");
      if (object.approaches() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
        if (listStringAdapter == null) {
          listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
        }
        listStringAdapter.write(jsonWriter, object.approaches());
      }
      jsonWriter.name("truckSize");
      if (object.truckSize() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
        if (listStringAdapter == null) {
          listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
        }
        listStringAdapter.write(jsonWriter, object.truckSize());
      }
      jsonWriter.name("truckWeight");
      // truckWeight and departureTime reuse the intAdapter cache under the local names intAdapter2
      // and intAdapter3. A local named intAdapter is already declared at method scope for
      // altCount, so declaring it again here would not compile.
      TypeAdapter<Integer> intAdapter2 = this.intAdapter;
      if (intAdapter2 == null) {
        intAdapter2 = this.intAdapter = gson.getAdapter(Integer.class);
      }
      intAdapter2.write(jsonWriter, object.truckWeight());
      jsonWriter.name("departureTime");
      TypeAdapter<Integer> intAdapter3 = this.intAdapter;
      if (intAdapter3 == null) {
        intAdapter3 = this.intAdapter = gson.getAdapter(Integer.class);
      }
      intAdapter3.write(jsonWriter, object.departureTime());
      jsonWriter.name("option");
      if (object.option() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.option());
      }
      jsonWriter.name("routeType");
      if (object.routeType() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.routeType());
      }
      jsonWriter.name("crossBorder");
      // crossBorder is a primitive boolean, so it is always written as true or false, with no null
      // branch.
      TypeAdapter<Boolean> primitiveBooleanAdapter = this.primitiveBooleanAdapter;
      if (primitiveBooleanAdapter == null) {
        primitiveBooleanAdapter = this.primitiveBooleanAdapter = gson.getAdapter(Boolean.class);
      }
      primitiveBooleanAdapter.write(jsonWriter, object.crossBorder());
      jsonWriter.name("truckAxleLoad");
      TypeAdapter<Float> floatAdapter = this.floatAdapter;
      if (floatAdapter == null) {
        floatAdapter = this.floatAdapter = gson.getAdapter(Float.class);
      }
      // truckAxleLoad is boxed to Float. Under Gson's default settings, a NaN or infinite value
      // makes this call throw IllegalArgumentException instead of writing JSON.
      floatAdapter.write(jsonWriter, object.truckAxleLoad());
      jsonWriter.name("hazmatType");
      if (object.hazmatType() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
        if (listStringAdapter == null) {
          listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
        }
        listStringAdapter.write(jsonWriter, object.hazmatType());
      }
      jsonWriter.name("allow");
      if (object.allow() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.allow());
      }
      jsonWriter.name("roadInfo");
      if (object.roadInfo() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
        if (listStringAdapter == null) {
          listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
        }
        listStringAdapter.write(jsonWriter, object.roadInfo());
      }
      jsonWriter.name("turnAngleRange");
      // turnAngleRange is a nullable Integer, unlike the int properties, so it gets a null branch
      // and its own integerAdapter cache.
      if (object.turnAngleRange() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<Integer> integerAdapter = this.integerAdapter;
        if (integerAdapter == null) {
          integerAdapter = this.integerAdapter = gson.getAdapter(Integer.class);
        }
        integerAdapter.write(jsonWriter, object.turnAngleRange());
      }
      jsonWriter.name("prefer");
      if (object.prefer() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.prefer());
      }
      jsonWriter.name("truckType");
      if (object.truckType() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
        if (listStringAdapter == null) {
          listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
        }
        listStringAdapter.write(jsonWriter, object.truckType());
      }
      // If any delegate write throws partway through, the writer is left inside an unfinished
      // object, because this call is never reached.
      jsonWriter.endObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    public RouteRequestParams read(JsonReader jsonReader) throws IOException {
      // A top-level JSON null mirrors write's null case and yields null instead of an object.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      // Throws if the next token is anything but an object start, such as an array or a bare
      // string.
      jsonReader.beginObject();
      // A fresh builder for each call, so nothing carries over between reads.
      RouteRequestParams.Builder builder = RouteRequestParams.builder();
      while (jsonReader.hasNext()) {
        // If a name is repeated, the same builder setter is called again, so the value read last
        // is the one passed last.
        String _name = jsonReader.nextName();
        // Filtering JSON nulls here, before the switch, means a JSON null never reaches the int,
        // boolean or float properties. Those properties, like the nullable ones, simply stay as
        // the builder holds them.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        // A String switch compares with equals, so member names are matched case-sensitively.
        switch (_name) {
          case "baseUrl": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.baseUrl(stringAdapter.read(jsonReader));
            break;
          }
          case "mode": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.mode(stringAdapter.read(jsonReader));
            break;
          }
          case "waypoints": {
            // Lists come back as whatever List implementation Gson's collection adapter builds,
            // not necessarily the type that was written.
            TypeAdapter<List<Point>> listPointAdapter = this.listPointAdapter;
            if (listPointAdapter == null) {
              listPointAdapter = this.listPointAdapter = (TypeAdapter<List<Point>>) gson.getAdapter(TypeToken.getParameterized(List.class, Point.class));
            }
            builder.waypoints(listPointAdapter.read(jsonReader));
            break;
          }
          case "travelledRawLocations": {
            TypeAdapter<List<TravelledRawLocation>> listTravelledRawLocationAdapter = this.listTravelledRawLocationAdapter;
            if (listTravelledRawLocationAdapter == null) {
              listTravelledRawLocationAdapter = this.listTravelledRawLocationAdapter = (TypeAdapter<List<TravelledRawLocation>>) gson.getAdapter(TypeToken.getParameterized(List.class, TravelledRawLocation.class));
            }
            builder.travelledRawLocations(listTravelledRawLocationAdapter.read(jsonReader));
            break;
          }
          case "origin": {
            TypeAdapter<Point> pointAdapter = this.pointAdapter;
            if (pointAdapter == null) {
              pointAdapter = this.pointAdapter = gson.getAdapter(Point.class);
            }
            builder.origin(pointAdapter.read(jsonReader));
            break;
          }
          case "destination": {
            TypeAdapter<Point> pointAdapter = this.pointAdapter;
            if (pointAdapter == null) {
              pointAdapter = this.pointAdapter = gson.getAdapter(Point.class);
            }
            builder.destination(pointAdapter.read(jsonReader));
            break;
          }
          case "alternatives": {
            TypeAdapter<Boolean> booleanAdapter = this.booleanAdapter;
            if (booleanAdapter == null) {
              booleanAdapter = this.booleanAdapter = gson.getAdapter(Boolean.class);
            }
            builder.alternatives(booleanAdapter.read(jsonReader));
            break;
          }
          case "altCount": {
            TypeAdapter<Integer> intAdapter = this.intAdapter;
            if (intAdapter == null) {
              intAdapter = this.intAdapter = gson.getAdapter(Integer.class);
            }
            // Gson's Integer adapter accepts a JSON number or a numeric string. It throws
            // JsonSyntaxException for a fractional value such as 1.5 or for non-numeric text,
            // which aborts the whole read.
            builder.altCount(intAdapter.read(jsonReader));
            break;
          }
          case "simulation": {
            TypeAdapter<Boolean> booleanAdapter = this.booleanAdapter;
            if (booleanAdapter == null) {
              booleanAdapter = this.booleanAdapter = gson.getAdapter(Boolean.class);
            }
            builder.simulation(booleanAdapter.read(jsonReader));
            break;
          }
          case "language": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.language(stringAdapter.read(jsonReader));
            break;
          }
          case "unit": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.unit(stringAdapter.read(jsonReader));
            break;
          }
          case "bearings": {
            TypeAdapter<List<RoutingBearing>> listRoutingBearingAdapter = this.listRoutingBearingAdapter;
            if (listRoutingBearingAdapter == null) {
              listRoutingBearingAdapter = this.listRoutingBearingAdapter = (TypeAdapter<List<RoutingBearing>>) gson.getAdapter(TypeToken.getParameterized(List.class, RoutingBearing.class));
            }
            builder.bearings(listRoutingBearingAdapter.read(jsonReader));
            break;
          }
          case "geometry": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.geometry(stringAdapter.read(jsonReader));
            break;
          }
          case "originalShape": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.originalShape(stringAdapter.read(jsonReader));
            break;
          }
          case "originalShapeType": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.originalShapeType(stringAdapter.read(jsonReader));
            break;
          }
          case "overview": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.overview(stringAdapter.read(jsonReader));
            break;
          }
          case "annotations": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.annotations(stringAdapter.read(jsonReader));
            break;
          }
          case "avoid": {
            TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
            if (listStringAdapter == null) {
              listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }
            builder.avoid(listStringAdapter.read(jsonReader));
            break;
          }
          case "key": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.key(stringAdapter.read(jsonReader));
            break;
          }
          case "approaches": {
            TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
            if (listStringAdapter == null) {
              listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }
            builder.approaches(listStringAdapter.read(jsonReader));
            break;
          }
          case "truckSize": {
            TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
            if (listStringAdapter == null) {
              listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }
            builder.truckSize(listStringAdapter.read(jsonReader));
            break;
          }
          case "truckWeight": {
            TypeAdapter<Integer> intAdapter = this.intAdapter;
            if (intAdapter == null) {
              intAdapter = this.intAdapter = gson.getAdapter(Integer.class);
            }
            builder.truckWeight(intAdapter.read(jsonReader));
            break;
          }
          case "departureTime": {
            TypeAdapter<Integer> intAdapter = this.intAdapter;
            if (intAdapter == null) {
              intAdapter = this.intAdapter = gson.getAdapter(Integer.class);
            }
            builder.departureTime(intAdapter.read(jsonReader));
            break;
          }
          case "option": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.option(stringAdapter.read(jsonReader));
            break;
          }
          case "routeType": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.routeType(stringAdapter.read(jsonReader));
            break;
          }
          case "crossBorder": {
            TypeAdapter<Boolean> primitiveBooleanAdapter = this.primitiveBooleanAdapter;
            if (primitiveBooleanAdapter == null) {
              primitiveBooleanAdapter = this.primitiveBooleanAdapter = gson.getAdapter(Boolean.class);
            }
            // Gson's Boolean adapter also accepts a string value and parses it leniently: "true"
            // in any case reads as true, and any other text, such as "yes", reads as false.
            builder.crossBorder(primitiveBooleanAdapter.read(jsonReader));
            break;
          }
          case "truckAxleLoad": {
            TypeAdapter<Float> floatAdapter = this.floatAdapter;
            if (floatAdapter == null) {
              floatAdapter = this.floatAdapter = gson.getAdapter(Float.class);
            }
            // Gson's Float adapter reads the value as a double and narrows it to float. For
            // example, 12.345678901 comes back as the nearest float, losing its trailing digits.
            builder.truckAxleLoad(floatAdapter.read(jsonReader));
            break;
          }
          case "hazmatType": {
            TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
            if (listStringAdapter == null) {
              listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }
            builder.hazmatType(listStringAdapter.read(jsonReader));
            break;
          }
          case "allow": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.allow(stringAdapter.read(jsonReader));
            break;
          }
          case "roadInfo": {
            TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
            if (listStringAdapter == null) {
              listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }
            builder.roadInfo(listStringAdapter.read(jsonReader));
            break;
          }
          case "turnAngleRange": {
            TypeAdapter<Integer> integerAdapter = this.integerAdapter;
            if (integerAdapter == null) {
              integerAdapter = this.integerAdapter = gson.getAdapter(Integer.class);
            }
            builder.turnAngleRange(integerAdapter.read(jsonReader));
            break;
          }
          case "prefer": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            builder.prefer(stringAdapter.read(jsonReader));
            break;
          }
          case "truckType": {
            TypeAdapter<List<String>> listStringAdapter = this.listStringAdapter;
            if (listStringAdapter == null) {
              listStringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }
            builder.truckType(listStringAdapter.read(jsonReader));
            break;
          }
          default: {
            // An unknown member's whole value is consumed and discarded, nested arrays and objects
            // included, so extra fields do not break reading.
            jsonReader.skipValue();
          }
        }
      }
      // Succeeds because the loop has read or skipped every member value before reaching the
      // closing brace.
      jsonReader.endObject();
      // Missing members are not detected here; the result is whatever build() produces from the
      // properties that were set.
      return builder.build();
    }

    @Override
    public String toString() {
      // Fixed label naming the adapted type; it shows none of the cached adapters.
      return "TypeAdapter(" + "RouteRequestParams" + ")";
    }
  }
}
