package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.geojson.Point;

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
 * Concrete subclass that only forwards construction to $AutoValue_RouteRequestParams and supplies
 * the Gson adapter for RouteRequestParams.
 */
final class AutoValue_RouteRequestParams extends $AutoValue_RouteRequestParams {


  /**
   * Arguments are forwarded positionally. The order must match the super constructor exactly, or
   * values of the same type, such as the Strings or the ints, would silently land in the wrong
   * properties.
   */
  AutoValue_RouteRequestParams(
    final String baseUrl,
    final String mode,
      @Nullable final List<Point> waypoints,
    @Nullable final Point origin,
    @Nullable final Point destination,
      @Nullable final Boolean alternatives,
    final int altCount,
      @Nullable final Boolean simulation,

      @Nullable final String language,
    @Nullable final String unit,
    @Nullable final List<RoutingBearing> bearings,
    @Nullable final String geometry,
    @Nullable final String geometryType,
    @Nullable final String overview,
    @Nullable final String annotations,
    @Nullable final List<String> avoid,
      final String key,
    @Nullable final List<String> approaches,
      @Nullable final List<String> truckSize,
    final int truckWeight,
    final int departureTime,
    @Nullable final String option) {
    super(baseUrl,mode, waypoints,origin,destination, alternatives,altCount, simulation, language, unit,bearings
        ,geometry,geometryType,overview,annotations,avoid,key,approaches
            ,truckSize,truckWeight,departureTime,option);
  }

  /**
   * Reads and writes RouteRequestParams as a flat JSON object whose member names match the
   * accessor names.
   */
  static final class GsonTypeAdapter extends TypeAdapter<RouteRequestParams> {

    /**
     * The adapter fields are looked up from gson on first use and then cached. volatile makes a
     * cached adapter written by one thread visible to others. If two threads race, both look up an
     * adapter for the same type, and whichever is stored last is kept.
     */
    private volatile TypeAdapter<String> stringAdapter;
    private volatile TypeAdapter<List<Point>> listPointAdapter;
    private volatile TypeAdapter<Point> pointAdapter;
    private volatile TypeAdapter<Boolean> booleanAdapter;
    private volatile TypeAdapter<List<RoutingBearing>> listRoutingBearingAdapter;
    private volatile TypeAdapter<List<String>> listStringAdapter;
    private volatile TypeAdapter<Integer> intAdapter;
    /**
     * Adapters come from this Gson instance, so any adapters registered on it for Point or
     * RoutingBearing are the ones used here.
     */
    private final Gson gson;
    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    /**
     * A null object becomes a JSON null. Otherwise every property is written in this fixed order,
     * and null properties are written as explicit nulls rather than omitted.
     */
    @SuppressWarnings("unchecked") @Override
    public void write(JsonWriter jsonWriter, RouteRequestParams object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }

      jsonWriter.beginObject();
      jsonWriter.name("baseUrl");
      if(object.baseUrl() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.baseUrl());
      }
      jsonWriter.name("mode");
      if(object.mode() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.mode());
      }
      jsonWriter.name("waypoints");
      if(object.waypoints() == null) {
        jsonWriter.nullValue();
      } else {
          TypeAdapter<List<Point>> adapter = this.listPointAdapter;
          if (adapter == null) {
              // TypeToken.getParameterized keeps the element type Point, which a plain List.class
              // would lose to erasure. The cast back to the generic type is unchecked, which is
              // what the method-level suppression covers.
              adapter = this.listPointAdapter = (TypeAdapter<List<Point>>) gson.getAdapter(TypeToken.getParameterized(List.class, Point.class));
          }
          adapter.write(jsonWriter, object.waypoints());
      }
        jsonWriter.name("origin");
        if(object.origin() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<Point> adapter = this.pointAdapter;
            if (adapter == null) {
                adapter = this.pointAdapter = gson.getAdapter(Point.class);
            }
            adapter.write(jsonWriter, object.origin());
        }
        jsonWriter.name("destination");
        if(object.destination() == null) {
            jsonWriter.nullValue();
        } else {
            // pointAdapter is shared by origin and destination.
            TypeAdapter<Point> adapter = this.pointAdapter;
            if (adapter == null) {
                adapter = this.pointAdapter = gson.getAdapter(Point.class);
            }
            adapter.write(jsonWriter, object.destination());
        }
        jsonWriter.name("alternatives");
        if(object.alternatives() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<Boolean> adapter = this.booleanAdapter;
            if (adapter == null) {
                adapter = this.booleanAdapter = gson.getAdapter(Boolean.class);
            }
            adapter.write(jsonWriter, object.alternatives());
        }
      jsonWriter.name("altCount");
      // altCount is a primitive int, so there is no null branch. The value is always written, and
      // 0 appears as 0 rather than being left out.
      TypeAdapter<Integer> adapter = this.intAdapter;
      if (adapter == null) {
        adapter = this.intAdapter = gson.getAdapter(Integer.class);
      }
      adapter.write(jsonWriter, object.altCount());

      jsonWriter.name("simulation");
      if(object.simulation() == null) {
        jsonWriter.nullValue();
      } else {
        // booleanAdapter is shared with alternatives; it has a different local name only because
        // adapter is already declared in this scope.
        TypeAdapter<Boolean> adapterBool = this.booleanAdapter;
        if (adapterBool == null) {
          adapterBool = this.booleanAdapter = gson.getAdapter(Boolean.class);
        }
        adapterBool.write(jsonWriter, object.simulation());
      }

        jsonWriter.name("language");
        if(object.language() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
                stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            stringAdapter.write(jsonWriter, object.language());
        }
        jsonWriter.name("unit");
        if(object.unit() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
                stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            stringAdapter.write(jsonWriter, object.unit());
        }
        jsonWriter.name("bearings");
        if(object.bearings() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<List<RoutingBearing>> adapterList = this.listRoutingBearingAdapter;
            if (adapterList == null) {
                adapterList = this.listRoutingBearingAdapter = (TypeAdapter<List<RoutingBearing>>) gson.getAdapter(TypeToken.getParameterized(List.class, RoutingBearing.class));
            }
            adapterList.write(jsonWriter, object.bearings());
        }
      jsonWriter.name("geometry");
      if(object.geometry() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.geometry());
      }
        jsonWriter.name("geometryType");
        if(object.geometryType() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
                stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            stringAdapter.write(jsonWriter, object.geometryType());
        }
        jsonWriter.name("overview");
        if(object.overview() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
                stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            stringAdapter.write(jsonWriter, object.overview());
        }
        jsonWriter.name("annotations");
        if(object.annotations() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
                stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
            }
            stringAdapter.write(jsonWriter, object.annotations());
        }
        jsonWriter.name("avoid");
        if(object.avoid() == null) {
            jsonWriter.nullValue();
        } else {
            // listStringAdapter is shared by avoid, approaches and truckSize, since all three are
            // List<String>.
            TypeAdapter<List<String>> stringAdapter = this.listStringAdapter;
            if (stringAdapter == null) {
                stringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }
            stringAdapter.write(jsonWriter, object.avoid());
        }
      // key is written like any other string, so the serialized output carries it in plain text.
      jsonWriter.name("key");
      if(object.key() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.key());
      }
        jsonWriter.name("approaches");
        if(object.approaches() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<List<String>> stringAdapter = this.listStringAdapter;
            if (stringAdapter == null) {
                stringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }
            stringAdapter.write(jsonWriter, object.approaches());
        }
        jsonWriter.name("truckSize");
        if (object.truckSize() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<List<String>> stringAdapter = this.listStringAdapter;
            if (stringAdapter == null) {
                stringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }
            stringAdapter.write(jsonWriter, object.truckSize());
        }
      jsonWriter.name("truckWeight");
      // truckWeight and departureTime reuse the same Integer adapter as altCount. Like altCount,
      // they are always written, including 0.
      TypeAdapter<Integer> adapterTruckWeight = this.intAdapter;
      if (adapterTruckWeight == null) {
        adapterTruckWeight = this.intAdapter = gson.getAdapter(Integer.class);
      }
      adapterTruckWeight.write(jsonWriter, object.truckWeight());

      jsonWriter.name("departureTime");
      TypeAdapter<Integer> adapterDepartureTime = this.intAdapter;
      if (adapterDepartureTime == null) {
        adapterDepartureTime = this.intAdapter = gson.getAdapter(Integer.class);
      }
      adapterDepartureTime.write(jsonWriter, object.departureTime());

      jsonWriter.name("option");
      if(object.option() == null) {
        jsonWriter.nullValue();
      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.option());
      }

      jsonWriter.endObject();
    }

    @Override
    public String toString() {
      // Shown when Gson reports or logs this adapter.
      return "TypeAdapter(" + "RouteRequestParams" + ")";
    }

    @SuppressWarnings("unchecked") @Override
    public RouteRequestParams read(JsonReader jsonReader) throws IOException {
      // A JSON null at the top level yields a null RouteRequestParams instead of an empty builder
      // result.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }

      // beginObject here and endObject after the loop must bracket the field loop. endObject
      // consumes the closing brace once hasNext reports no more names.
      jsonReader.beginObject();
      RouteRequestParams.Builder builder = RouteRequestParams.builder();

      // Keys are accepted in any order. A repeated key is read again and passed to the builder
      // again. Keys absent from the JSON leave the builder as RouteRequestParams.builder() created
      // it.
      while (jsonReader.hasNext()) {
        String nextName = jsonReader.nextName();
        // An explicit JSON null skips the value and leaves that builder property untouched. Null
        // fields come out of write as null, so they stay unset after a round trip. It also means
        // the Integer reads below never hand null to the builder.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }

        switch (nextName) {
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
              TypeAdapter<List<Point>> adapter = this.listPointAdapter;
              if (adapter == null) {
                  adapter = this.listPointAdapter = (TypeAdapter<List<Point>>) gson.getAdapter(TypeToken.getParameterized(List.class, Point.class));
              }

              builder.waypoints(adapter.read(jsonReader));
              break;
          }
          case "origin": {
              TypeAdapter<Point> adapter = this.pointAdapter;
              if (adapter == null) {
                  adapter = this.pointAdapter = gson.getAdapter(Point.class);
              }

              builder.origin(adapter.read(jsonReader));
              break;
          }
          case "destination": {
              TypeAdapter<Point> adapter = this.pointAdapter;
              if (adapter == null) {
                  adapter = this.pointAdapter = gson.getAdapter(Point.class);
              }

              builder.destination(adapter.read(jsonReader));
              break;
          }
          case "alternatives": {
              TypeAdapter<Boolean> adapter = this.booleanAdapter;
              if (adapter == null) {
                  adapter = this.booleanAdapter = gson.getAdapter(Boolean.class);
              }

              builder.alternatives(adapter.read(jsonReader));
              break;
          }
          // The read Integer is passed on as is. If the JSON value is not a number, the Integer
          // adapter throws and the whole read fails.
          case "altCount": {
              TypeAdapter<Integer> adapter = this.intAdapter;
              if (adapter == null) {
                  adapter = this.intAdapter = gson.getAdapter(Integer.class);
              }

              builder.altCount(adapter.read(jsonReader));
              break;
          }
          case "simulation": {
              TypeAdapter<Boolean> adapter = this.booleanAdapter;
              if (adapter == null) {
                  adapter = this.booleanAdapter = gson.getAdapter(Boolean.class);
              }

              builder.simulation(adapter.read(jsonReader));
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
                TypeAdapter<List<RoutingBearing>> adapter = this.listRoutingBearingAdapter;
                if (adapter == null) {
                    adapter = this.listRoutingBearingAdapter = (TypeAdapter<List<RoutingBearing>>) gson.getAdapter(TypeToken.getParameterized(List.class, RoutingBearing.class));
                }

                builder.bearings(adapter.read(jsonReader));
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
            case "geometryType": {
                TypeAdapter<String> stringAdapter = this.stringAdapter;
                if (stringAdapter == null) {
                    stringAdapter = this.stringAdapter = gson.getAdapter(String.class);
                }

                builder.geometryType(stringAdapter.read(jsonReader));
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
            TypeAdapter<List<String>> stringAdapter = this.listStringAdapter;
            if (stringAdapter == null) {
              stringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
            }

            builder.avoid(stringAdapter.read(jsonReader));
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
                TypeAdapter<List<String>> stringAdapter = this.listStringAdapter;
                if (stringAdapter == null) {
                    stringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                }

                builder.approaches(stringAdapter.read(jsonReader));
                break;
            }
            case "truckSize": {
                TypeAdapter<List<String>> stringAdapter = this.listStringAdapter;
                if (stringAdapter == null) {
                    stringAdapter = this.listStringAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                }

                builder.truckSize(stringAdapter.read(jsonReader));
                break;
            }
            case "truckWeight": {
                TypeAdapter<Integer> adapter = this.intAdapter;
                if (adapter == null) {
                    adapter = this.intAdapter = gson.getAdapter(Integer.class);
                }

                builder.truckWeight(adapter.read(jsonReader));
                break;
            }
            case "departureTime": {
                TypeAdapter<Integer> adapter = this.intAdapter;
                if (adapter == null) {
                    adapter = this.intAdapter = gson.getAdapter(Integer.class);
                }

                builder.departureTime(adapter.read(jsonReader));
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
          // Keys this adapter does not know are skipped rather than rejected, so extra fields in
          // the JSON do not fail the parse.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // Every property not set above reaches build() with the builder's starting value.
      return builder.build();
    }
  }
}
