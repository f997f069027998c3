/*
 * The RoadShield adapter the directions factories hand out: it passes every read and write to the
 * adapter nested in AutoValue_RoadShield, so the JSON keys are image_url and label.
 */
package ai.garvevel.kits.directions.models.literals;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class RoadShieldTypeAdapter extends TypeAdapter<RoadShield> {
    private final TypeAdapter<RoadShield> delegate;

    public RoadShieldTypeAdapter(Gson gson) {
        this.delegate = RoadShield.typeAdapter(gson);
    }

    @Override
    public void write(JsonWriter out, RoadShield value) throws IOException {
        delegate.write(out, value);
    }

    @Override
    public RoadShield read(JsonReader in) throws IOException {
        return delegate.read(in);
    }

    @Override
    public String toString() {
        return "TypeAdapter(" + "RoadShield" + ")";
    }
}
