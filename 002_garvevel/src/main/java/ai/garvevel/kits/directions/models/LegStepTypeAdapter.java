/*
 * The LegStep adapter the directions factories hand out: it passes every read and write to the
 * adapter nested in AutoValue_LegStep, whose JSON keys include "reference", "rotary_name",
 * "driving_side" and "road_shield_type".
 */
package ai.garvevel.kits.directions.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class LegStepTypeAdapter extends TypeAdapter<LegStep> {
    private final TypeAdapter<LegStep> delegate;

    public LegStepTypeAdapter(Gson gson) {
        this.delegate = new AutoValue_LegStep.GsonTypeAdapter(gson);
    }

    @Override
    public void write(JsonWriter out, LegStep value) throws IOException {
        delegate.write(out, value);
    }

    @Override
    public LegStep read(JsonReader in) throws IOException {
        return delegate.read(in);
    }

    @Override
    public String toString() {
        return "TypeAdapter(" + "LegStep" + ")";
    }
}
