/*
 * Converts between a JSON object with "code" and "message" members and a DirectionsError, reading
 * into two locals and writing from the value's accessors. The String adapter comes from the Gson
 * instance given to the constructor. It is fetched the first time it is needed and then reused for
 * both members and both directions.
 */
package ai.garvevel.kits.directions.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class DirectionsErrorTypeAdapter extends TypeAdapter {
    public final Gson gson;
    /**
     * Shared by reads and writes. It is volatile so that an adapter stored by one thread is seen
     * by the others.
     */
    public volatile TypeAdapter<String> stringAdapter;

    public DirectionsErrorTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public String toString() {
        return "TypeAdapter(" + "DirectionsError" + ")";
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        // A JSON null in place of the object yields null rather than an error. The token must
        // still be consumed.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        in.beginObject();
        String code = null;
        String message = null;
        while (in.hasNext()) {
            String _name = in.nextName();
            // A member whose value is null is consumed and skipped, so its local stays null.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                continue;
            }
            switch (_name) {
                case "code": {
                    // Copies the volatile field into a local once, so the adapter used below is
                    // never null even if another thread assigns the field meanwhile.
                    TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
                    if (tmpStringAdapter == null) {
                        this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
                    }
                    code = tmpStringAdapter.read(in);
                    break;
                }
                case "message": {
                    TypeAdapter<String> tmpStringAdapter = this.stringAdapter;
                    if (tmpStringAdapter == null) {
                        this.stringAdapter = tmpStringAdapter = this.gson.getAdapter(String.class);
                    }
                    message = tmpStringAdapter.read(in);
                    break;
                }
                // Unknown members are skipped whole, nested objects included, so extra fields in a
                // response do not break parsing.
                default:{
                    in.skipValue();
                }
            }
        }
        in.endObject();
        // Members absent from the JSON reach the constructor as null.
        return new AutoValue_DirectionsError(code, message);
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        // Any non-null value that is not a DirectionsError fails here with ClassCastException.
        DirectionsError object = (DirectionsError) value;
        if (object == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("code");
        // Null members go through nullValue. JsonWriter emits the key with null only when it
        // serializes nulls, and otherwise drops the pair.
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
        out.name("message");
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
        out.endObject();
    }
}
