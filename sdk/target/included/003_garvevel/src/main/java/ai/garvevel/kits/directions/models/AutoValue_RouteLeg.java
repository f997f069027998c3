/*
 * Converts RouteLeg values to and from JSON objects with the keys "distance", "duration",
 * "summary", "steps" and "annotation", all nullable. The constructor only passes the five fields
 * to its superclass. The nested GsonTypeAdapter writes the "distance" and "duration" keys from the
 * rawDistance() and rawDuration() accessors. It reads them back through the builder's rawDistance
 * and rawDuration setters, so a round trip carries those raw values unchanged. Each field type
 * gets its own adapter, fetched from gson on first use and cached in a volatile field. As a
 * result, Distance, Duration, LegStep and LegAnnotation are encoded by whatever adapters gson
 * holds for them.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Distance;
import ai.garvevel.kits.directions.models.literals.Duration;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

final class AutoValue_RouteLeg extends $AutoValue_RouteLeg {

  AutoValue_RouteLeg(
      final @Nullable Distance distance,
      final @Nullable Duration duration,
      final @Nullable String summary,
      final @Nullable List<LegStep> steps,
      final @Nullable LegAnnotation annotation) {
    super(distance, duration, summary, steps, annotation);
  }

  static final class GsonTypeAdapter extends TypeAdapter<RouteLeg> {

    private final Gson gson;
    /**
     * Five independent caches, each null until its field is first written or read with a non-null
     * value. volatile makes a stored adapter visible to other threads.
     */
    private volatile TypeAdapter<Distance> distanceAdapter;
    private volatile TypeAdapter<Duration> durationAdapter;
    private volatile TypeAdapter<String> stringAdapter;
    private volatile TypeAdapter<List<LegStep>> listLegStepAdapter;
    private volatile TypeAdapter<LegAnnotation> legAnnotationAdapter;


    GsonTypeAdapter(final Gson gson) {
      this.gson = gson;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(final JsonWriter jsonWriter,
                      @Nullable final RouteLeg object) throws IOException {
      // A null RouteLeg becomes a bare JSON null, which read maps back to null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("distance");
      // The key is "distance", but the value comes from rawDistance(), the same field that read
      // fills through the builder's rawDistance setter.
      if (object.rawDistance() == null) {
        jsonWriter.nullValue();

      } else {
        // The local deliberately shadows the field. The chained assignment stores the fetched
        // adapter in both, so the field is read only once per call.
        TypeAdapter<Distance> distanceAdapter = this.distanceAdapter;
        if (distanceAdapter == null) {
          this.distanceAdapter = distanceAdapter = gson.getAdapter(Distance.class);
        }
        distanceAdapter.write(jsonWriter, object.rawDistance());
      }
      jsonWriter.name("duration");
      if (object.rawDuration() == null) {
        jsonWriter.nullValue();

      } else {
        TypeAdapter<Duration> durationAdapter = this.durationAdapter;
        if (durationAdapter == null) {
          this.durationAdapter = durationAdapter = gson.getAdapter(Duration.class);
        }
        durationAdapter.write(jsonWriter, object.rawDuration());
      }
      jsonWriter.name("summary");
      if (object.summary() == null) {
        jsonWriter.nullValue();

      } else {
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          this.stringAdapter = stringAdapter = gson.getAdapter(String.class);
        }
        stringAdapter.write(jsonWriter, object.summary());
      }
      jsonWriter.name("steps");
      // Keys are always written in this fixed order. Null fields become JSON null, or vanish with
      // their name when the writer does not serialize nulls.
      if (object.steps() == null) {
        jsonWriter.nullValue();

      } else {
        // Steps go out as a JSON array, each element encoded by the LegStep adapter in list order.
        TypeAdapter<List< LegStep >> listAdapter = listLegStepAdapter;
        if (listAdapter == null) {
          // The type built at runtime is a wildcard to the compiler, so the adapter is cast; this
          // is why the method suppresses unchecked warnings.
          listLegStepAdapter = (TypeAdapter<List<LegStep>>) gson.getAdapter(
              TypeToken.getParameterized(List.class, LegStep.class));
          listAdapter = listLegStepAdapter;
        }
        listAdapter.write(jsonWriter, object.steps());
      }
      jsonWriter.name("annotation");
      if (object.annotation() == null) {
        jsonWriter.nullValue();

      } else {
        TypeAdapter<LegAnnotation> legAnnotationAdapter = this.legAnnotationAdapter;
        if (legAnnotationAdapter == null) {
          this.legAnnotationAdapter = legAnnotationAdapter = gson.getAdapter(LegAnnotation.class);
        }
        legAnnotationAdapter.write(jsonWriter, object.annotation());
      }
      jsonWriter.endObject();
    }


    @Override
    @SuppressWarnings("unchecked")
    public RouteLeg read(final JsonReader jsonReader) throws IOException {
      // A top-level JSON null yields a null RouteLeg instead of a builder result.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }

      jsonReader.beginObject();
      // The builder receives a setter call only for keys that are present with non-null values;
      // everything else is left as the builder has it.
      RouteLeg.Builder builder = RouteLeg.builder();

      while (jsonReader.hasNext()) {
        final String name = jsonReader.nextName();
        // Null-valued keys are consumed and skipped, so "summary": null leaves summary unset, just
        // like omitting the key.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        switch (name) {
          // Keys can arrive in any order. If "distance" appears twice, rawDistance is called twice
          // and the later value is passed last.
          case "distance": {
            TypeAdapter<Distance> distanceAdapter = this.distanceAdapter;
            if (distanceAdapter == null) {
              this.distanceAdapter = distanceAdapter = gson.getAdapter(Distance.class);
            }
            builder.rawDistance(distanceAdapter.read(jsonReader));
            continue;
          }
          case "duration": {
            TypeAdapter<Duration> durationAdapter = this.durationAdapter;
            if (durationAdapter == null) {
              this.durationAdapter = durationAdapter = gson.getAdapter(Duration.class);
            }
            builder.rawDuration(durationAdapter.read(jsonReader));
            continue;
          }
          case "summary": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              this.stringAdapter = stringAdapter = gson.getAdapter(String.class);
            }
            builder.summary(stringAdapter.read(jsonReader));
            continue;
          }
          // Reads a JSON array whose elements are each decoded by the LegStep adapter: [] gives an
          // empty list, and a three-object array gives three steps in order.
          case "steps": {
            TypeAdapter<List< LegStep >> listAdapter = listLegStepAdapter;
            if (listAdapter == null) {
              listLegStepAdapter = (TypeAdapter<List<LegStep>>) gson.getAdapter(
                  TypeToken.getParameterized(List.class, LegStep.class));
              listAdapter = listLegStepAdapter;
            }
            builder.steps(listAdapter.read(jsonReader));
            continue;
          }
          // The annotation object is decoded entirely by gson's LegAnnotation adapter; this method
          // only routes the key to it.
          case "annotation": {
            TypeAdapter<LegAnnotation> legAnnotationAdapter = this.legAnnotationAdapter;
            if (legAnnotationAdapter == null) {
              this.legAnnotationAdapter = legAnnotationAdapter = gson.
                  getAdapter(LegAnnotation.class);
            }
            builder.annotation(legAnnotationAdapter.read(jsonReader));
            continue;
          }
          // Unrecognised keys have their whole value skipped, including nested arrays or objects,
          // so extra keys do not break parsing.
          default: {
            jsonReader.skipValue();
          }
        }
      }

      // Closes the object opened by beginObject; only then is the leg built from the collected
      // fields.
      jsonReader.endObject();
      return builder.build();
    }

    @Override
    public String toString() {
      // Labels the adapter by the RouteLeg type, so logs name the type and not this nested class.
      return new StringBuilder("TypeAdapter(").append("RouteLeg").append(")").toString();
    }
  }
}
