/*
 * Reads and writes the top-level directions response. Its JSON members "status", "error_message"
 * and "routes" correspond to the response's code, error message and route list. While reading,
 * each member is passed into a DirectionsResponseBuilder, and the object comes from that builder
 * once the closing brace is consumed. Writing goes the other way through the response's accessors.
 * The delegate adapters come from the Gson instance given to the constructor, are fetched on first
 * need and are then kept in volatile fields.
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

public final class DirectionsResponseTypeAdapter extends TypeAdapter {
    public final Gson gson;
    /**
     * Built from a parameterized TypeToken, so Gson keeps the element type and parses each array
     * item with DirectionsRoute's adapter. A plain List.class would lose it.
     */
    public volatile TypeAdapter<List<DirectionsRoute>> routesAdapter;
    /**
     * Shared by "status" and "error_message", since both are strings.
     */
    public volatile TypeAdapter<String> stringAdapter;

    public DirectionsResponseTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public String toString() {
        return "TypeAdapter(" + "DirectionsResponse" + ")";
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        in.beginObject();
        // Collects the members in whatever order they arrive. A member that appears twice keeps
        // its last value.
        DirectionsResponseBuilder builder= new DirectionsResponseBuilder();
        while (in.hasNext()) {
            String _name = in.nextName();
            // A null member leaves the builder untouched, the same as if the key were absent.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                continue;
            }
            switch (_name) {
                case "routes":{
                    TypeAdapter<List<DirectionsRoute>> tmpRoutesAdapter = this.routesAdapter;
                    if (tmpRoutesAdapter == null) {
                        // getAdapter on a parameterized token returns a wildcard-typed adapter.
                        // The unchecked cast is what the annotation on this method covers.
                        this.routesAdapter = tmpRoutesAdapter = (TypeAdapter<List<DirectionsRoute>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, DirectionsRoute.class));
                    }
                    builder.routes(tmpRoutesAdapter.read(in));
                    break;
                }
                case "status":{
                    TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
                    if (tmpStringAdapter == null) {
                        this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
                    }
                    // The JSON key "status" feeds the builder's code, and on write code() goes
                    // back out under "status".
                    builder.code(tmpStringAdapter.read(in));
                    break;
                }
                case "error_message":{
                    TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
                    if (tmpStringAdapter == null) {
                        this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
                    }
                    // Unlike the other members, this one is assigned straight to the builder's
                    // public field rather than through a setter.
                    builder.errorMessage=tmpStringAdapter.read(in);
                    break;
                }
                default:{
                    in.skipValue();
                }
            }
        }
        in.endObject();
        // Returns whatever the builder produces from the members it collected.
        return builder.build();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter out, Object value) throws IOException {
        DirectionsResponse object = (DirectionsResponse) value;
        if (object == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // Writes "status", "error_message" and "routes" in that order. The error text is read from
        // message(), matching the key it was parsed from.
        out.name("status");
        if (object.code() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
            if (tmpStringAdapter == null) {
                this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
            }
            tmpStringAdapter.write(out, object.code());
        }
        out.name("error_message");
        if (object.message() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
            if (tmpStringAdapter == null) {
                this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
            }
            tmpStringAdapter.write(out, object.message());
        }
        out.name("routes");
        if (object.routes() == null) {
            out.nullValue();
        }
        else {
            TypeAdapter<List<DirectionsRoute>> tmpRoutesAdapter = this.routesAdapter;
            if (tmpRoutesAdapter == null) {
                this.routesAdapter = tmpRoutesAdapter = (TypeAdapter<List<DirectionsRoute>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, DirectionsRoute.class));
            }
            // The same parameterized list adapter as in read, so each route is written by
            // DirectionsRoute's adapter.
            tmpRoutesAdapter.write(out, object.routes());
        }
        // Closing the object is required. Without it the writer would hold an unfinished document.
        out.endObject();
    }
}
