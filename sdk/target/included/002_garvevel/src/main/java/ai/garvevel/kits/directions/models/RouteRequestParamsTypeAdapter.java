/*
 * Converts RouteRequestParams to and from a JSON object with Gson's streaming API, one member per
 * request field. write walks the accessors in a fixed order and always emits every member name,
 * writing JSON null for absent reference values. read accepts members in any order, sends each
 * known name to the builder and skips the rest. Both directions share one set of delegate adapters
 * held in volatile fields, which are fetched from the Gson instance on first use. The Gson passed
 * in therefore decides how nested values such as Point, RoutingBearing and TravelledRawLocation
 * are encoded.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Holds no state beyond the Gson reference and the cached delegates, so one instance can serve
 * many write and read calls, and the caches fill up as each field type is first met. The same
 * caches serve both directions, so a read that runs first leaves adapters ready for later writes,
 * and the other way round.
 */
public final class RouteRequestParamsTypeAdapter extends TypeAdapter<RouteRequestParams> {
    /**
     * Each volatile field caches one delegate adapter and starts as null. Every use copies it into
     * a local, fetches from gson while it is still null and stores the result back. Two threads
     * racing on a null field may both fetch, and the later store wins, but both values come from
     * the same gson. Several JSON members share one field; for example, stringTypeAdapter serves
     * baseUrl, mode, language, unit and the other String members.
     */
    public volatile TypeAdapter<Boolean> booleanAdapter;
    /**
     * Boolean adapter used only for crossBorder. It is filled apart from booleanAdapter, so the
     * first crossBorder use fetches from gson even when booleanAdapter is already set.
     */
    public volatile TypeAdapter<Boolean> crossBorderAdapter;
    public volatile TypeAdapter<Float> floatAdapter;
    public volatile TypeAdapter<Integer> integerAdapter;
    /**
     * Integer adapter used only for turnAngleRange. It is filled apart from integerAdapter, in the
     * same way crossBorderAdapter is kept apart from booleanAdapter.
     */
    public volatile TypeAdapter<Integer> turnAngleRangeAdapter;
    /**
     * Source of every delegate adapter. Whatever adapters are registered on it for Point,
     * RoutingBearing or TravelledRawLocation decide how those nested values look in the JSON.
     */
    public final Gson gson;
    public volatile TypeAdapter<Point> pointAdapter;
    public volatile TypeAdapter<List<Point>> pointListAdapter;
    public volatile TypeAdapter<List<RoutingBearing>> routingBearingListAdapter;
    public volatile TypeAdapter<List<String>> stringListAdapter;
    public volatile TypeAdapter<String> stringTypeAdapter;
    public volatile TypeAdapter<List<TravelledRawLocation>> travelledRawLocationListAdapter;

    /**
     * Stores the Gson only and fetches no delegate here, so creating the adapter is cheap. The
     * cost of each adapter lookup moves to the first write or read that needs that type.
     */
    public RouteRequestParamsTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    /**
     * Writes one JSON object whose member names come in a fixed order, from baseUrl through
     * truckType. Every name is always written, and a null reference accessor produces a JSON null
     * member instead of dropping the name. A request with only mode set therefore still yields all
     * names, e.g. {"baseUrl":null,"mode":"car",...}. An IOException from the writer propagates and
     * leaves the output partly written.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter jsonWriter, RouteRequestParams routeRequestParams) throws IOException {
        // A null request becomes a bare JSON null instead of an object. read maps that same token
        // back to null, so a missing request round-trips.
        if (routeRequestParams == null) {
            jsonWriter.nullValue();
            return;
        }
        // Inside beginObject and endObject, names and values must alternate. Each name call below
        // is followed by exactly one value write, either nullValue or a delegate write, which
        // keeps the JsonWriter state valid.
        jsonWriter.beginObject();
        jsonWriter.name("baseUrl");
        if (routeRequestParams.baseUrl() == null) {
            jsonWriter.nullValue();
        } else {
            // This lazy lookup repeats for every member. The volatile field is read once into a
            // local, fetched from gson if null and stored back, and the write then goes through
            // the local. Using the local avoids a second volatile read after the store.
            TypeAdapter<String> typeAdapter = this.stringTypeAdapter;
            if (typeAdapter == null) {
                typeAdapter = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter;
            }
            typeAdapter.write(jsonWriter, routeRequestParams.baseUrl());
        }
        // mode uses the same String cache that baseUrl just filled, so from here on String members
        // find the adapter ready.
        jsonWriter.name("mode");
        if (routeRequestParams.mode() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter2 = this.stringTypeAdapter;
            if (typeAdapter2 == null) {
                typeAdapter2 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter2;
            }
            typeAdapter2.write(jsonWriter, routeRequestParams.mode());
        }
        jsonWriter.name("waypoints");
        if (routeRequestParams.waypoints() == null) {
            jsonWriter.nullValue();
        } else {
            // A generic list adapter needs a runtime type built with TypeToken.getParameterized,
            // here List of Point. Gson returns it typed with a wildcard, hence the unchecked cast
            // that the method annotation covers. The same field also serves waypoints in read.
            TypeAdapter<List<Point>> typeAdapter3 = this.pointListAdapter;
            if (typeAdapter3 == null) {
                typeAdapter3 = (TypeAdapter<List<Point>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, Point.class));
                this.pointListAdapter = typeAdapter3;
            }
            typeAdapter3.write(jsonWriter, routeRequestParams.waypoints());
        }
        jsonWriter.name("travelledRawLocations");
        if (routeRequestParams.travelledRawLocations() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<List<TravelledRawLocation>> typeAdapter4 = this.travelledRawLocationListAdapter;
            if (typeAdapter4 == null) {
                typeAdapter4 = (TypeAdapter<List<TravelledRawLocation>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, TravelledRawLocation.class));
                this.travelledRawLocationListAdapter = typeAdapter4;
            }
            typeAdapter4.write(jsonWriter, routeRequestParams.travelledRawLocations());
        }
        jsonWriter.name("origin");
        if (routeRequestParams.origin() == null) {
            jsonWriter.nullValue();
        } else {
            // origin and destination both go through pointAdapter, so whichever is written first
            // fills the cache for the other.
            TypeAdapter<Point> typeAdapter6 = this.pointAdapter;
            if (typeAdapter6 == null) {
                typeAdapter6 = this.gson.getAdapter(Point.class);
                this.pointAdapter = typeAdapter6;
            }
            typeAdapter6.write(jsonWriter, routeRequestParams.origin());
        }
        jsonWriter.name("destination");
        if (routeRequestParams.destination() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<Point> typeAdapter6 = this.pointAdapter;
            if (typeAdapter6 == null) {
                typeAdapter6 = this.gson.getAdapter(Point.class);
                this.pointAdapter = typeAdapter6;
            }
            typeAdapter6.write(jsonWriter, routeRequestParams.destination());
        }
        // alternatives and simulation share booleanAdapter. Each is written as JSON null when its
        // accessor returns null, so a false value and a missing value stay distinct in the output.
        jsonWriter.name("alternatives");
        if (routeRequestParams.alternatives() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<Boolean> typeAdapter7 = this.booleanAdapter;
            if (typeAdapter7 == null) {
                typeAdapter7 = this.gson.getAdapter(Boolean.class);
                this.booleanAdapter = typeAdapter7;
            }
            typeAdapter7.write(jsonWriter, routeRequestParams.alternatives());
        }
        // Unlike the reference members, altCount has no null branch: the accessor result goes
        // straight to the cached integerAdapter. That same adapter is later used for truckWeight
        // and departureTime.
        jsonWriter.name("altCount");
        TypeAdapter<Integer> typeAdapter8 = this.integerAdapter;
        if (typeAdapter8 == null) {
            typeAdapter8 = this.gson.getAdapter(Integer.class);
            this.integerAdapter = typeAdapter8;
        }
        typeAdapter8.write(jsonWriter, routeRequestParams.altCount());
        jsonWriter.name("simulation");
        if (routeRequestParams.simulation() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<Boolean> typeAdapter9 = this.booleanAdapter;
            if (typeAdapter9 == null) {
                typeAdapter9 = this.gson.getAdapter(Boolean.class);
                this.booleanAdapter = typeAdapter9;
            }
            typeAdapter9.write(jsonWriter, routeRequestParams.simulation());
        }
        jsonWriter.name("language");
        if (routeRequestParams.language() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter10 = this.stringTypeAdapter;
            if (typeAdapter10 == null) {
                typeAdapter10 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter10;
            }
            typeAdapter10.write(jsonWriter, routeRequestParams.language());
        }
        jsonWriter.name("unit");
        if (routeRequestParams.unit() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter11 = this.stringTypeAdapter;
            if (typeAdapter11 == null) {
                typeAdapter11 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter11;
            }
            typeAdapter11.write(jsonWriter, routeRequestParams.unit());
        }
        jsonWriter.name("bearings");
        if (routeRequestParams.bearings() == null) {
            jsonWriter.nullValue();
        } else {
            // bearings use a List of RoutingBearing adapter, so each element is encoded by
            // whatever gson holds for RoutingBearing.
            TypeAdapter<List<RoutingBearing>> typeAdapter12 = this.routingBearingListAdapter;
            if (typeAdapter12 == null) {
                typeAdapter12 = (TypeAdapter<List<RoutingBearing>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, RoutingBearing.class));
                this.routingBearingListAdapter = typeAdapter12;
            }
            typeAdapter12.write(jsonWriter, routeRequestParams.bearings());
        }
        jsonWriter.name("geometry");
        if (routeRequestParams.geometry() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter13 = this.stringTypeAdapter;
            if (typeAdapter13 == null) {
                typeAdapter13 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter13;
            }
            typeAdapter13.write(jsonWriter, routeRequestParams.geometry());
        }
        jsonWriter.name("originalShape");
        if (routeRequestParams.originalShape() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter14 = this.stringTypeAdapter;
            if (typeAdapter14 == null) {
                typeAdapter14 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter14;
            }
            typeAdapter14.write(jsonWriter, routeRequestParams.originalShape());
        }
        jsonWriter.name("originalShapeType");
        if (routeRequestParams.originalShapeType() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter14 = this.stringTypeAdapter;
            if (typeAdapter14 == null) {
                typeAdapter14 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter14;
            }
            typeAdapter14.write(jsonWriter, routeRequestParams.originalShapeType());
        }
        jsonWriter.name("overview");
        if (routeRequestParams.overview() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter14 = this.stringTypeAdapter;
            if (typeAdapter14 == null) {
                typeAdapter14 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter14;
            }
            typeAdapter14.write(jsonWriter, routeRequestParams.overview());
        }
        jsonWriter.name("annotations");
        if (routeRequestParams.annotations() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter15 = this.stringTypeAdapter;
            if (typeAdapter15 == null) {
                typeAdapter15 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter15;
            }
            typeAdapter15.write(jsonWriter, routeRequestParams.annotations());
        }
        jsonWriter.name("avoid");
        if (routeRequestParams.avoid() == null) {
            jsonWriter.nullValue();
        } else {
            // avoid is the first of several List of String members. approaches, truckSize,
            // hazmatType, roadInfo and truckType share the same stringListAdapter, so on an empty
            // cache only the first non-null one among them triggers the lookup.
            TypeAdapter<List<String>> typeAdapter17 = this.stringListAdapter;
            if (typeAdapter17 == null) {
                typeAdapter17 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                this.stringListAdapter = typeAdapter17;
            }
            typeAdapter17.write(jsonWriter, routeRequestParams.avoid());
        }
        // key is written like any other String member, with no special handling. Its value appears
        // in the output JSON whenever it is set.
        jsonWriter.name("key");
        if (routeRequestParams.key() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter18 = this.stringTypeAdapter;
            if (typeAdapter18 == null) {
                typeAdapter18 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter18;
            }
            typeAdapter18.write(jsonWriter, routeRequestParams.key());
        }
        jsonWriter.name("approaches");
        if (routeRequestParams.approaches() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<List<String>> typeAdapter28 = this.stringListAdapter;
            if (typeAdapter28 == null) {
                typeAdapter28 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                this.stringListAdapter = typeAdapter28;
            }
            typeAdapter28.write(jsonWriter, routeRequestParams.approaches());
        }
        jsonWriter.name("truckSize");
        if (routeRequestParams.truckSize() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<List<String>> typeAdapter29 = this.stringListAdapter;
            if (typeAdapter29 == null) {
                typeAdapter29 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                this.stringListAdapter = typeAdapter29;
            }
            typeAdapter29.write(jsonWriter, routeRequestParams.truckSize());
        }
        // truckWeight and departureTime, like altCount, skip the null branch and reuse
        // integerAdapter.
        jsonWriter.name("truckWeight");
        TypeAdapter<Integer> typeAdapter30 = this.integerAdapter;
        if (typeAdapter30 == null) {
            typeAdapter30 = this.gson.getAdapter(Integer.class);
            this.integerAdapter = typeAdapter30;
        }
        typeAdapter30.write(jsonWriter, routeRequestParams.truckWeight());
        jsonWriter.name("departureTime");
        TypeAdapter<Integer> typeAdapter31 = this.integerAdapter;
        if (typeAdapter31 == null) {
            typeAdapter31 = this.gson.getAdapter(Integer.class);
            this.integerAdapter = typeAdapter31;
        }
        typeAdapter31.write(jsonWriter, routeRequestParams.departureTime());
        jsonWriter.name("option");
        if (routeRequestParams.option() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter18 = this.stringTypeAdapter;
            if (typeAdapter18 == null) {
                typeAdapter18 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter18;
            }
            typeAdapter18.write(jsonWriter, routeRequestParams.option());
        }
        jsonWriter.name("routeType");
        if (routeRequestParams.routeType() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter32 = this.stringTypeAdapter;
            if (typeAdapter32 == null) {
                typeAdapter32 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter32;
            }
            typeAdapter32.write(jsonWriter, routeRequestParams.routeType());
        }
        // crossBorder reads and fills crossBorderAdapter rather than booleanAdapter. Both come
        // from gson.getAdapter(Boolean.class); only the cache field differs. Like altCount, this
        // member has no null branch.
        jsonWriter.name("crossBorder");
        TypeAdapter<Boolean> typeAdapter33 = this.crossBorderAdapter;
        if (typeAdapter33 == null) {
            typeAdapter33 = this.gson.getAdapter(Boolean.class);
            this.crossBorderAdapter = typeAdapter33;
        }
        typeAdapter33.write(jsonWriter, routeRequestParams.crossBorder());
        // truckAxleLoad is the only Float member and the only user of floatAdapter. It is also
        // written without a null branch.
        jsonWriter.name("truckAxleLoad");
        TypeAdapter<Float> typeAdapter34 = this.floatAdapter;
        if (typeAdapter34 == null) {
            typeAdapter34 = this.gson.getAdapter(Float.class);
            this.floatAdapter = typeAdapter34;
        }
        typeAdapter34.write(jsonWriter, routeRequestParams.truckAxleLoad());
        jsonWriter.name("hazmatType");
        if (routeRequestParams.hazmatType() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<List<String>> typeAdapter35 = this.stringListAdapter;
            if (typeAdapter35 == null) {
                typeAdapter35 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                this.stringListAdapter = typeAdapter35;
            }
            typeAdapter35.write(jsonWriter, routeRequestParams.hazmatType());
        }
        jsonWriter.name("allow");
        if (routeRequestParams.allow() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter38 = this.stringTypeAdapter;
            if (typeAdapter38 == null) {
                typeAdapter38 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter38;
            }
            typeAdapter38.write(jsonWriter, routeRequestParams.allow());
        }
        jsonWriter.name("roadInfo");
        if (routeRequestParams.roadInfo() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<List<String>> typeAdapter39 = this.stringListAdapter;
            if (typeAdapter39 == null) {
                typeAdapter39 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                this.stringListAdapter = typeAdapter39;
            }
            typeAdapter39.write(jsonWriter, routeRequestParams.roadInfo());
        }
        // turnAngleRange has a null branch, but it uses its own turnAngleRangeAdapter field rather
        // than integerAdapter, mirroring the crossBorder arrangement.
        jsonWriter.name("turnAngleRange");
        if (routeRequestParams.turnAngleRange() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<Integer> typeAdapter40 = this.turnAngleRangeAdapter;
            if (typeAdapter40 == null) {
                typeAdapter40 = this.gson.getAdapter(Integer.class);
                this.turnAngleRangeAdapter = typeAdapter40;
            }
            typeAdapter40.write(jsonWriter, routeRequestParams.turnAngleRange());
        }
        jsonWriter.name("prefer");
        if (routeRequestParams.prefer() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<String> typeAdapter37 = this.stringTypeAdapter;
            if (typeAdapter37 == null) {
                typeAdapter37 = this.gson.getAdapter(String.class);
                this.stringTypeAdapter = typeAdapter37;
            }
            typeAdapter37.write(jsonWriter, routeRequestParams.prefer());
        }
        jsonWriter.name("truckType");
        if (routeRequestParams.truckType() == null) {
            jsonWriter.nullValue();
        } else {
            TypeAdapter<List<String>> typeAdapter39 = this.stringListAdapter;
            if (typeAdapter39 == null) {
                typeAdapter39 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                this.stringListAdapter = typeAdapter39;
            }
            typeAdapter39.write(jsonWriter, routeRequestParams.truckType());
        }
        // Closes the object opened at the top, with truckType as the last member; read does not
        // depend on this order.
        jsonWriter.endObject();
    }


    /**
     * Builds a RouteRequestParams from one JSON object, matching member names exactly and
     * case-sensitively. A member whose value is JSON null is consumed and leaves the builder
     * untouched, and an unknown name is skipped. Output from write, which lists every name,
     * therefore reads back the same way as a shorter hand-written object. For a repeated name, the
     * later value is applied last; with field assignment, {"unit":"a","unit":"b"} leaves the
     * builder holding "b".
     */
    @Override
    @SuppressWarnings("unchecked")
    public RouteRequestParams read(JsonReader jsonReader) throws IOException {
        // A top-level JSON null yields a null result, matching what write emits for a null
        // request. nextNull consumes the token so the reader moves past it.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        jsonReader.beginObject();
        // Each call starts from a fresh builder, so values from an earlier read never carry into
        // this one. Fields absent from the JSON keep whatever defaults the builder starts with.
        RouteRequestParams.Builder builder = RouteRequestParams.builder();
        // hasNext turns false at the closing brace, so an empty object {} runs the loop zero times
        // and goes straight to build.
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            // The null test runs before any name is matched, so a null value is consumed for every
            // name, known or not, and no setter or field gets a null from this path. For example,
            // {"origin":null} calls nextNull and origin keeps its builder default.
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
            } else if ("key".equals(nextName)) {
                TypeAdapter<String> typeAdapter = this.stringTypeAdapter;
                if (typeAdapter == null) {
                    typeAdapter = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter;
                }
                builder.key(typeAdapter.read(jsonReader));
            } else if ("baseUrl".equals(nextName)) {
                TypeAdapter<String> typeAdapter2 = this.stringTypeAdapter;
                if (typeAdapter2 == null) {
                    typeAdapter2 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter2;
                }
                builder.baseUrl(typeAdapter2.read(jsonReader));
            } else if ("mode".equals(nextName)) {
                TypeAdapter<String> typeAdapter3 = this.stringTypeAdapter;
                if (typeAdapter3 == null) {
                    typeAdapter3 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter3;
                }
                builder.mode(typeAdapter3.read(jsonReader));
            } else if ("waypoints".equals(nextName)) {
                // Assigning fields directly needs RouteRequestParams.builder() to return a
                // RouteRequestParamsBuilder. Any other Builder would make the cast throw
                // ClassCastException on the first such member. No setter runs for these members,
                // so setter-side checks are bypassed.
                TypeAdapter<List<Point>> typeAdapter4 = this.pointListAdapter;
                if (typeAdapter4 == null) {
                    typeAdapter4 = (TypeAdapter<List<Point>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, Point.class));
                    this.pointListAdapter = typeAdapter4;
                }
                // The remaining values are stored directly on the builder implementation.
                ((RouteRequestParamsBuilder) builder).waypoints = typeAdapter4.read(jsonReader);
            } else if ("travelledRawLocations".equals(nextName)) {
                // travelledRawLocations uses the same cache field that write fills, so a write
                // before this read leaves the List of TravelledRawLocation adapter ready.
                TypeAdapter<List<TravelledRawLocation>> typeAdapter5 = this.travelledRawLocationListAdapter;
                if (typeAdapter5 == null) {
                    typeAdapter5 = (TypeAdapter<List<TravelledRawLocation>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, TravelledRawLocation.class));
                    this.travelledRawLocationListAdapter = typeAdapter5;
                }
                ((RouteRequestParamsBuilder) builder).travelledRawLocations = typeAdapter5.read(jsonReader);
            } else if ("origin".equals(nextName)) {
                TypeAdapter<Point> typeAdapter6 = this.pointAdapter;
                if (typeAdapter6 == null) {
                    typeAdapter6 = this.gson.getAdapter(Point.class);
                    this.pointAdapter = typeAdapter6;
                }
                ((RouteRequestParamsBuilder) builder).origin = typeAdapter6.read(jsonReader);
            } else if ("destination".equals(nextName)) {
                TypeAdapter<Point> typeAdapter7 = this.pointAdapter;
                if (typeAdapter7 == null) {
                    typeAdapter7 = this.gson.getAdapter(Point.class);
                    this.pointAdapter = typeAdapter7;
                }
                ((RouteRequestParamsBuilder) builder).destination = typeAdapter7.read(jsonReader);
            } else if ("alternatives".equals(nextName)) {
                TypeAdapter<Boolean> typeAdapter8 = this.booleanAdapter;
                if (typeAdapter8 == null) {
                    typeAdapter8 = this.gson.getAdapter(Boolean.class);
                    this.booleanAdapter = typeAdapter8;
                }
                ((RouteRequestParamsBuilder) builder).alternatives = typeAdapter8.read(jsonReader);
            } else if ("altCount".equals(nextName)) {
                // altCount is read through the Integer adapter into the builder field. Because
                // null values were filtered above, the adapter only sees a non-null token here,
                // e.g. 3 for "altCount":3.
                TypeAdapter<Integer> typeAdapter9 = this.integerAdapter;
                if (typeAdapter9 == null) {
                    typeAdapter9 = this.gson.getAdapter(Integer.class);
                    this.integerAdapter = typeAdapter9;
                }
                ((RouteRequestParamsBuilder) builder).altCount = typeAdapter9.read(jsonReader);
            } else if ("simulation".equals(nextName)) {
                TypeAdapter<Boolean> typeAdapter10 = this.booleanAdapter;
                if (typeAdapter10 == null) {
                    typeAdapter10 = this.gson.getAdapter(Boolean.class);
                    this.booleanAdapter = typeAdapter10;
                }
                ((RouteRequestParamsBuilder) builder).simulation = typeAdapter10.read(jsonReader);
            } else if ("language".equals(nextName)) {
                TypeAdapter<String> typeAdapter11 = this.stringTypeAdapter;
                if (typeAdapter11 == null) {
                    typeAdapter11 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter11;
                }
                ((RouteRequestParamsBuilder) builder).language = typeAdapter11.read(jsonReader);
            } else if ("unit".equals(nextName)) {
                TypeAdapter<String> typeAdapter12 = this.stringTypeAdapter;
                if (typeAdapter12 == null) {
                    typeAdapter12 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter12;
                }
                ((RouteRequestParamsBuilder) builder).unit = typeAdapter12.read(jsonReader);
            } else if ("bearings".equals(nextName)) {
                TypeAdapter<List<RoutingBearing>> typeAdapter13 = this.routingBearingListAdapter;
                if (typeAdapter13 == null) {
                    typeAdapter13 = (TypeAdapter<List<RoutingBearing>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, RoutingBearing.class));
                    this.routingBearingListAdapter = typeAdapter13;
                }
                ((RouteRequestParamsBuilder) builder).bearings = typeAdapter13.read(jsonReader);
            } else if ("geometry".equals(nextName)) {
                TypeAdapter<String> typeAdapter14 = this.stringTypeAdapter;
                if (typeAdapter14 == null) {
                    typeAdapter14 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter14;
                }
                ((RouteRequestParamsBuilder) builder).geometry = typeAdapter14.read(jsonReader);
            } else if ("originalShape".equals(nextName)) {
                TypeAdapter<String> typeAdapter15 = this.stringTypeAdapter;
                if (typeAdapter15 == null) {
                    typeAdapter15 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter15;
                }
                ((RouteRequestParamsBuilder) builder).originalShape = typeAdapter15.read(jsonReader);
            } else if ("originalShapeType".equals(nextName)) {
                TypeAdapter<String> typeAdapter16 = this.stringTypeAdapter;
                if (typeAdapter16 == null) {
                    typeAdapter16 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter16;
                }
                ((RouteRequestParamsBuilder) builder).originalShapeType = typeAdapter16.read(jsonReader);
            } else if ("overview".equals(nextName)) {
                TypeAdapter<String> typeAdapter17 = this.stringTypeAdapter;
                if (typeAdapter17 == null) {
                    typeAdapter17 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter17;
                }
                ((RouteRequestParamsBuilder) builder).overview = typeAdapter17.read(jsonReader);
            } else if ("annotations".equals(nextName)) {
                TypeAdapter<String> typeAdapter18 = this.stringTypeAdapter;
                if (typeAdapter18 == null) {
                    typeAdapter18 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter18;
                }
                ((RouteRequestParamsBuilder) builder).annotations = typeAdapter18.read(jsonReader);
            } else if ("avoid".equals(nextName)) {
                TypeAdapter<List<String>> typeAdapter19 = this.stringListAdapter;
                if (typeAdapter19 == null) {
                    typeAdapter19 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                    this.stringListAdapter = typeAdapter19;
                }
                ((RouteRequestParamsBuilder) builder).avoid = typeAdapter19.read(jsonReader);
            } else if ("approaches".equals(nextName)) {
                TypeAdapter<List<String>> typeAdapter20 = this.stringListAdapter;
                if (typeAdapter20 == null) {
                    typeAdapter20 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                    this.stringListAdapter = typeAdapter20;
                }
                ((RouteRequestParamsBuilder) builder).approaches = typeAdapter20.read(jsonReader);
            } else if ("truckSize".equals(nextName)) {
                TypeAdapter<List<String>> typeAdapter21 = this.stringListAdapter;
                if (typeAdapter21 == null) {
                    typeAdapter21 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                    this.stringListAdapter = typeAdapter21;
                }
                ((RouteRequestParamsBuilder) builder).truckSize = typeAdapter21.read(jsonReader);
            } else if ("truckWeight".equals(nextName)) {
                // truckWeight and departureTime share integerAdapter with altCount, so the first
                // of the three to appear fills the cache for the others.
                TypeAdapter<Integer> typeAdapter22 = this.integerAdapter;
                if (typeAdapter22 == null) {
                    typeAdapter22 = this.gson.getAdapter(Integer.class);
                    this.integerAdapter = typeAdapter22;
                }
                ((RouteRequestParamsBuilder) builder).truckWeight = typeAdapter22.read(jsonReader);
            } else if ("departureTime".equals(nextName)) {
                TypeAdapter<Integer> typeAdapter23 = this.integerAdapter;
                if (typeAdapter23 == null) {
                    typeAdapter23 = this.gson.getAdapter(Integer.class);
                    this.integerAdapter = typeAdapter23;
                }
                ((RouteRequestParamsBuilder) builder).departureTime = typeAdapter23.read(jsonReader);
            } else if ("option".equals(nextName)) {
                TypeAdapter<String> typeAdapter24 = this.stringTypeAdapter;
                if (typeAdapter24 == null) {
                    typeAdapter24 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter24;
                }
                ((RouteRequestParamsBuilder) builder).option = typeAdapter24.read(jsonReader);
            } else if ("routeType".equals(nextName)) {
                TypeAdapter<String> typeAdapter25 = this.stringTypeAdapter;
                if (typeAdapter25 == null) {
                    typeAdapter25 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter25;
                }
                ((RouteRequestParamsBuilder) builder).routeType = typeAdapter25.read(jsonReader);
            } else if ("crossBorder".equals(nextName)) {
                // crossBorder reads through crossBorderAdapter, keeping the same split from
                // booleanAdapter that write uses.
                TypeAdapter<Boolean> typeAdapter26 = this.crossBorderAdapter;
                if (typeAdapter26 == null) {
                    typeAdapter26 = this.gson.getAdapter(Boolean.class);
                    this.crossBorderAdapter = typeAdapter26;
                }
                ((RouteRequestParamsBuilder) builder).crossBorder = typeAdapter26.read(jsonReader);
            } else if ("truckAxleLoad".equals(nextName)) {
                TypeAdapter<Float> typeAdapter27 = this.floatAdapter;
                if (typeAdapter27 == null) {
                    typeAdapter27 = this.gson.getAdapter(Float.class);
                    this.floatAdapter = typeAdapter27;
                }
                ((RouteRequestParamsBuilder) builder).truckAxleLoad = typeAdapter27.read(jsonReader);
            } else if ("hazmatType".equals(nextName)) {
                TypeAdapter<List<String>> typeAdapter28 = this.stringListAdapter;
                if (typeAdapter28 == null) {
                    typeAdapter28 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                    this.stringListAdapter = typeAdapter28;
                }
                ((RouteRequestParamsBuilder) builder).hazmatType = typeAdapter28.read(jsonReader);
            } else if ("allow".equals(nextName)) {
                TypeAdapter<String> typeAdapter29 = this.stringTypeAdapter;
                if (typeAdapter29 == null) {
                    typeAdapter29 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter29;
                }
                ((RouteRequestParamsBuilder) builder).allow = typeAdapter29.read(jsonReader);
            } else if ("roadInfo".equals(nextName)) {
                TypeAdapter<List<String>> typeAdapter30 = this.stringListAdapter;
                if (typeAdapter30 == null) {
                    typeAdapter30 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                    this.stringListAdapter = typeAdapter30;
                }
                ((RouteRequestParamsBuilder) builder).roadInfo = typeAdapter30.read(jsonReader);
            } else if ("turnAngleRange".equals(nextName)) {
                // turnAngleRange reads through its own Integer cache field, as in write, rather
                // than through integerAdapter.
                TypeAdapter<Integer> typeAdapter31 = this.turnAngleRangeAdapter;
                if (typeAdapter31 == null) {
                    typeAdapter31 = this.gson.getAdapter(Integer.class);
                    this.turnAngleRangeAdapter = typeAdapter31;
                }
                ((RouteRequestParamsBuilder) builder).turnAngleRange = typeAdapter31.read(jsonReader);
            } else if ("prefer".equals(nextName)) {
                TypeAdapter<String> typeAdapter32 = this.stringTypeAdapter;
                if (typeAdapter32 == null) {
                    typeAdapter32 = this.gson.getAdapter(String.class);
                    this.stringTypeAdapter = typeAdapter32;
                }
                ((RouteRequestParamsBuilder) builder).prefer = typeAdapter32.read(jsonReader);
            } else if ("truckType".equals(nextName)) {
                TypeAdapter<List<String>> typeAdapter33 = this.stringListAdapter;
                if (typeAdapter33 == null) {
                    typeAdapter33 = (TypeAdapter<List<String>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
                    this.stringListAdapter = typeAdapter33;
                }
                ((RouteRequestParamsBuilder) builder).truckType = typeAdapter33.read(jsonReader);
            } else {
                // For an unknown name, including one that differs from a known name only by case,
                // the whole value is skipped, nested objects and arrays included. This keeps the
                // loop aligned on the next name.
                jsonReader.skipValue();
            }
        }
        // endObject must follow the loop to consume the closing brace. Without it, the reader
        // would be left inside the object for the caller.
        jsonReader.endObject();
        // build runs once, after every member is in, so any checks it makes see the complete set
        // of values, and its exceptions reach the caller of read.
        return builder.build();
    }

    /**
     * Fixed label for logs and debugging that names the adapted type; it includes no per-instance
     * state such as which caches are filled.
     */
    @Override
    public String toString() {
        return "TypeAdapter(RouteRequestParams)";
    }
}
