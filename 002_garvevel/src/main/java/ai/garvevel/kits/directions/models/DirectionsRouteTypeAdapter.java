/*
 * Reads and writes one route of a directions response. It maps JSON members such as "distance",
 * "legs", "road_info" and "voiceLocale" onto a DirectionsRouteBuilder, then back out of a
 * DirectionsRoute. Nested values (legs, road info, route options, congestion) are handed to
 * adapters that Gson supplies for those types, so this class handles only the route's own level.
 * Each delegate is fetched from the constructor's Gson on first use, cached in a volatile field
 * and shared by read and write. Some builder values go through setters and others through public
 * fields, so the builder's setters do not see every member.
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

public final class DirectionsRouteTypeAdapter extends TypeAdapter {
    public final Gson gson;
    /**
     * Serves "geometry", "routeIndex", "voiceLocale" and "weight_name".
     */
    public volatile TypeAdapter<String> stringAdapter;
    /**
     * Serves "duration", "distance" and "weight".
     */
    public volatile TypeAdapter<Double> doubleAdapter;
    /**
     * Keyed by a parameterized TypeToken, so each leg element is parsed as a RouteLeg.
     */
    public volatile TypeAdapter<List<RouteLeg>> legsAdapter;
    public volatile TypeAdapter<RoadInfo> roadInfoAdapter;
    public volatile TypeAdapter<RouteRequestParams> routeOptionsAdapter;
    /**
     * A list of Integers. The element type is kept the same way as for legs.
     */
    public volatile TypeAdapter<List<Integer>> congestionAdapter;

    public DirectionsRouteTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public String toString() {
        return "TypeAdapter(" + "DirectionsRoute" + ")";
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object read(JsonReader in) throws IOException {
        // A null route in the JSON becomes a null route object. nextNull is still needed to move
        // the reader past the token.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        in.beginObject();
        // Starts empty. Members missing from the JSON leave the matching builder values unset.
        DirectionsRouteBuilder builder=new DirectionsRouteBuilder();
        while (in.hasNext()) {
            String _name = in.nextName();
            // Null members are consumed and ignored, so a JSON null and an absent key give the
            // same route.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                continue;
            }
            // These locals are declared once, before the switch. The cases share one scope without
            // braces, so declaring the same name in two cases would not compile.
            TypeAdapter<Double> tmpdoubleAdapter;
            TypeAdapter<String> tmpstringAdapter;

            switch (_name) {
                case "congestion":
                    TypeAdapter<List<Integer>> tmpCongestionAdapter = this.congestionAdapter;
                    if (tmpCongestionAdapter == null) {
                        // getAdapter on a parameterized token returns a wildcard-typed adapter.
                        // The cast to the list type is what the unchecked suppression covers.
                        this.congestionAdapter = tmpCongestionAdapter = (TypeAdapter<List<Integer>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, Integer.class));
                    }
                    // Assigned to the builder field directly, bypassing any setter.
                    builder.congestion = tmpCongestionAdapter.read(in);
                    break;
                case "duration":
                    tmpdoubleAdapter = this.doubleAdapter;
                    if (tmpdoubleAdapter == null) {
                        this.doubleAdapter = tmpdoubleAdapter = this.gson.getAdapter(Double.class);
                    }
                    // Duration and distance go through builder setters. Weight, below, is assigned
                    // to a field instead.
                    builder.duration(tmpdoubleAdapter.read(in));
                    break;
                case "distance":
                    tmpdoubleAdapter = this.doubleAdapter;
                    if (tmpdoubleAdapter == null) {
                        this.doubleAdapter = tmpdoubleAdapter = this.gson.getAdapter(Double.class);
                    }
                    builder.distance(tmpdoubleAdapter.read(in));
                    break;
                case "geometry":
                    tmpstringAdapter = this.stringAdapter;
                    if (tmpstringAdapter == null) {
                        this.stringAdapter = tmpstringAdapter = this.gson.getAdapter(String.class);
                    }
                    builder.geometry = tmpstringAdapter.read(in);
                    break;
                // Read with the String adapter. Gson's String adapter also accepts a JSON number
                // and returns its text, so an index sent as 0 is stored as "0".
                case "routeIndex":
                    tmpstringAdapter = this.stringAdapter;
                    if (tmpstringAdapter == null) {
                        this.stringAdapter = tmpstringAdapter = this.gson.getAdapter(String.class);
                    }
                    builder.routeIndex = tmpstringAdapter.read(in);
                    break;
                case "legs":
                    TypeAdapter<List<RouteLeg>> tmpLegsAdapter = this.legsAdapter;
                    if (tmpLegsAdapter == null) {
                        this.legsAdapter = tmpLegsAdapter = (TypeAdapter<List<RouteLeg>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, RouteLeg.class));
                    }
                    builder.legs = tmpLegsAdapter.read(in);
                    break;
                case "voiceLocale":
                    tmpstringAdapter = this.stringAdapter;
                    if (tmpstringAdapter == null) {
                        this.stringAdapter = tmpstringAdapter = this.gson.getAdapter(String.class);
                    }
                    // The JSON key "voiceLocale" fills the builder's voiceLanguage. The writer
                    // uses the same key, so the two directions stay symmetric.
                    builder.voiceLanguage = tmpstringAdapter.read(in);
                    break;
                case "weight_name":
                    tmpstringAdapter = this.stringAdapter;
                    if (tmpstringAdapter == null) {
                        this.stringAdapter = tmpstringAdapter = this.gson.getAdapter(String.class);
                    }
                    // Maps the snake_case key "weight_name" to the builder's weightName.
                    builder.weightName = tmpstringAdapter.read(in);
                    break;
                case "weight":
                    tmpdoubleAdapter = this.doubleAdapter;
                    if (tmpdoubleAdapter == null) {
                        this.doubleAdapter = tmpdoubleAdapter = this.gson.getAdapter(Double.class);
                    }
                    builder.weight = tmpdoubleAdapter.read(in);
                    break;
                case "routeOptions":
                    TypeAdapter<RouteRequestParams> tmpRouteOptionsAdapter = this.routeOptionsAdapter;
                    if (tmpRouteOptionsAdapter == null) {
                        // Route options get whatever adapter Gson holds for RouteRequestParams, so
                        // their member names are defined by that adapter, not here.
                        this.routeOptionsAdapter = tmpRouteOptionsAdapter = this.gson.getAdapter(RouteRequestParams.class);
                    }
                    builder.routeOptions = tmpRouteOptionsAdapter.read(in);
                    break;
                case "road_info":
                    TypeAdapter<RoadInfo> tmpRoadInfoAdapter = this.roadInfoAdapter;
                    if (tmpRoadInfoAdapter == null) {
                        // The snake_case "road_info" maps to roadInfo. Its contents are parsed by
                        // Gson's RoadInfo adapter.
                        this.roadInfoAdapter = tmpRoadInfoAdapter = this.gson.getAdapter(RoadInfo.class);
                    }
                    builder.roadInfo = tmpRoadInfoAdapter.read(in);
                    break;
                default:{
                    // Skips any other member with its whole subtree, leaving the reader at the
                    // next name.
                    in.skipValue();
                }
            }
        }
        in.endObject();
        // The object must be closed before building, or the reader would still be positioned
        // inside this route.
        return builder.build();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter out, Object value) throws IOException {
        // A non-null value of any other type fails here with ClassCastException.
        DirectionsRoute object = (DirectionsRoute) value;
        if (object == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // Every member is written in a fixed order, from routeIndex to congestion. A null value
        // goes through nullValue, which JsonWriter emits as a null member only when null
        // serialization is on and otherwise drops with its key.
        out.name("routeIndex");
        if (object.routeIndex() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
            if (tmpStringAdapter == null) {
                this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
            }
            // Written as a JSON string, so an index read from the number 0 comes back out as "0".
            tmpStringAdapter.write(out, object.routeIndex());
        }
        out.name("distance");
        if (object.distance() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<Double> tmpDoubleAdapter = this.doubleAdapter;
            if (tmpDoubleAdapter == null) {
                this.doubleAdapter = tmpDoubleAdapter = this.gson.getAdapter(Double.class);
            }
            tmpDoubleAdapter.write(out, object.distance());
        }
        out.name("duration");
        if (object.duration() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<Double> tmpDoubleAdapter = this.doubleAdapter;
            if (tmpDoubleAdapter == null) {
                this.doubleAdapter = tmpDoubleAdapter = this.gson.getAdapter(Double.class);
            }
            tmpDoubleAdapter.write(out, object.duration());
        }
        out.name("geometry");
        if (object.geometry() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
            if (tmpStringAdapter == null) {
                this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
            }
            tmpStringAdapter.write(out, object.geometry());
        }
        out.name("weight");
        if (object.weight() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<Double> tmpDoubleAdapter = this.doubleAdapter;
            if (tmpDoubleAdapter == null) {
                this.doubleAdapter = tmpDoubleAdapter = this.gson.getAdapter(Double.class);
            }
            tmpDoubleAdapter.write(out, object.weight());
        }
        out.name("weight_name");
        if (object.weightName() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
            if (tmpStringAdapter == null) {
                this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
            }
            tmpStringAdapter.write(out, object.weightName());
        }
        out.name("legs");
        if (object.legs() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<List<RouteLeg>> tmpLegsAdapter = this.legsAdapter;
            if (tmpLegsAdapter == null) {
                // Uses the same parameterized list adapter as read, so each leg is written by
                // RouteLeg's adapter.
                this.legsAdapter = tmpLegsAdapter = (TypeAdapter<List<RouteLeg>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, RouteLeg.class));
            }
            tmpLegsAdapter.write(out, object.legs());
        }
        out.name("road_info");
        if (object.roadInfo() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<RoadInfo> tmpRoadInfoAdapter = this.roadInfoAdapter;
            if (tmpRoadInfoAdapter == null) {
                this.roadInfoAdapter = tmpRoadInfoAdapter = this.gson.getAdapter(RoadInfo.class);
            }
            // The road info's own members are written by Gson's RoadInfo adapter.
            tmpRoadInfoAdapter.write(out, object.roadInfo());
        }
        out.name("routeOptions");
        if (object.routeOptions() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<RouteRequestParams> tmpRmRouteOptionsAdapter = this.routeOptionsAdapter;
            if (tmpRmRouteOptionsAdapter == null) {
                this.routeOptionsAdapter = tmpRmRouteOptionsAdapter = this.gson.getAdapter(RouteRequestParams.class);
            }
            // Delegates to the cached RouteRequestParams adapter, the same one read uses.
            tmpRmRouteOptionsAdapter.write(out, object.routeOptions());
        }

        // voiceLanguage() is written under "voiceLocale", the key read maps back to voiceLanguage.
        out.name("voiceLocale");
        if (object.voiceLanguage() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
            if (tmpStringAdapter == null) {
                this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
            }
            tmpStringAdapter.write(out, object.voiceLanguage());
        }

        out.name("congestion");
        if (object.congestion() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<List<Integer>> tmpCongestionAdapter = this.congestionAdapter;
            if (tmpCongestionAdapter == null) {
                // The congestion list is written as a JSON array of integers by the cached list
                // adapter.
                this.congestionAdapter = tmpCongestionAdapter = (TypeAdapter<List<Integer>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, Integer.class));
            }
            tmpCongestionAdapter.write(out, object.congestion());
        }

        // Closes the route object that beginObject opened. Every write path must reach it to leave
        // the writer in a valid state.
        out.endObject();
    }
}
