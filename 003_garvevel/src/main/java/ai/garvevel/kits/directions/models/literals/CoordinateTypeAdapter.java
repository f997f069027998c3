/*
 * The Coordinate adapter the directions factories hand out: it passes every read and write to the
 * adapter nested in AutoValue_Coordinate, so the JSON keys are latitude, longitude and name.
 */
package ai.garvevel.kits.directions.models.literals;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class CoordinateTypeAdapter extends TypeAdapter<Coordinate> {
    private final TypeAdapter<Coordinate> delegate;

    public CoordinateTypeAdapter(Gson gson) {
        this.delegate = Coordinate.typeAdapter(gson);
    }

    @Override
    public void write(JsonWriter out, Coordinate value) throws IOException {
        delegate.write(out, value);
    }

    @Override
    public Coordinate read(JsonReader in) throws IOException {
        return delegate.read(in);
    }

    @Override
    public String toString() {
        return "TypeAdapter(" + "Coordinate" + ")";
    }
}
