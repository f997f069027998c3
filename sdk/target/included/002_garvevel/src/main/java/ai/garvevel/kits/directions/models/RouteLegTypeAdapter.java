/*
 * Converts a RouteLeg to and from a JSON object with distance, duration, summary, steps and
 * annotation members through Gson. read accepts the members in any order, fills one local per
 * member and builds an AutoValue_RouteLeg at the end; write emits all five names in a fixed order.
 * Distance, Duration, LegStep and LegAnnotation are handled by whatever adapters the shared Gson
 * returns. Those adapters are looked up lazily and cached in volatile fields that read and write
 * share.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Distance;
import ai.garvevel.kits.directions.models.literals.Duration;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

public final class RouteLegTypeAdapter extends TypeAdapter<RouteLeg> {

  private final Gson gson;
  /**
   * Each cache starts null and is filled by the first read or write that needs it; each use copies
   * the field into a local so the volatile field is read once.
   */
  private volatile TypeAdapter<Distance> distanceAdapter;
  private volatile TypeAdapter<Duration> durationAdapter;
  private volatile TypeAdapter<String> summaryAdapter;
  private volatile TypeAdapter<List<LegStep>> stepsAdapter;
  private volatile TypeAdapter<LegAnnotation> annotationAdapter;

  public RouteLegTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  @SuppressWarnings("unchecked")
  public RouteLeg read(JsonReader jsonReader) throws IOException {
    // JSON null maps to a null RouteLeg rather than to an object with empty fields.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    jsonReader.beginObject();
    Distance distance = null;
    Duration duration = null;
    String summary = null;
    List<LegStep> steps = null;
    LegAnnotation annotation = null;
    while (jsonReader.hasNext()) {
      String _name = jsonReader.nextName();
      // Null members are consumed and skipped, leaving that local null, so {"summary":null} and an
      // object without summary give the same result.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      // Matching is exact and case-sensitive; a repeated key overwrites the value read earlier for
      // it.
      switch (_name) {
        case "duration": {
          TypeAdapter<Duration> durationAdapter = this.durationAdapter;
          if (durationAdapter == null) {
            this.durationAdapter = durationAdapter = this.gson.getAdapter(Duration.class);
          }
          duration = durationAdapter.read(jsonReader);
          break;
        }
        case "distance": {
          TypeAdapter<Distance> distanceAdapter = this.distanceAdapter;
          if (distanceAdapter == null) {
            this.distanceAdapter = distanceAdapter = this.gson.getAdapter(Distance.class);
          }
          distance = distanceAdapter.read(jsonReader);
          break;
        }
        case "summary": {
          TypeAdapter<String> summaryAdapter = this.summaryAdapter;
          if (summaryAdapter == null) {
            this.summaryAdapter = summaryAdapter = this.gson.getAdapter(String.class);
          }
          summary = summaryAdapter.read(jsonReader);
          break;
        }
        case "steps": {
          TypeAdapter<List<LegStep>> stepsAdapter = this.stepsAdapter;
          if (stepsAdapter == null) {
            // The wildcard token from getParameterized forces this unchecked cast; the adapter
            // reads a JSON array into a List with one LegStep per element.
            this.stepsAdapter = stepsAdapter = (TypeAdapter<List<LegStep>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, LegStep.class));
          }
          steps = stepsAdapter.read(jsonReader);
          break;
        }
        case "annotation": {
          TypeAdapter<LegAnnotation> annotationAdapter = this.annotationAdapter;
          if (annotationAdapter == null) {
            this.annotationAdapter = annotationAdapter = this.gson.getAdapter(LegAnnotation.class);
          }
          annotation = annotationAdapter.read(jsonReader);
          break;
        }
        default: {
          // Skipping consumes the whole value, so unknown nested objects or arrays are passed over
          // without affecting the members after them.
          jsonReader.skipValue();
          break;
        }
      }
    }
    jsonReader.endObject();
    // Arguments go in the order distance, duration, summary, steps, annotation, which differs from
    // the order of the cases above; any member that was missing or null passes null.
    return new AutoValue_RouteLeg(distance, duration, summary, steps, annotation);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(JsonWriter jsonWriter, RouteLeg object) throws IOException {
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("distance");
    // Distance and duration are taken from rawDistance() and rawDuration(), and each null member
    // is written as its name with a null value, which the writer's serializeNulls setting may
    // drop.
    if (object.rawDistance() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Distance> distanceAdapter = this.distanceAdapter;
      if (distanceAdapter == null) {
        this.distanceAdapter = distanceAdapter = this.gson.getAdapter(Distance.class);
      }
      distanceAdapter.write(jsonWriter, object.rawDistance());
    }
    jsonWriter.name("duration");
    if (object.rawDuration() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Duration> durationAdapter = this.durationAdapter;
      if (durationAdapter == null) {
        this.durationAdapter = durationAdapter = this.gson.getAdapter(Duration.class);
      }
      durationAdapter.write(jsonWriter, object.rawDuration());
    }
    jsonWriter.name("summary");
    if (object.summary() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<String> summaryAdapter = this.summaryAdapter;
      if (summaryAdapter == null) {
        this.summaryAdapter = summaryAdapter = this.gson.getAdapter(String.class);
      }
      summaryAdapter.write(jsonWriter, object.summary());
    }
    jsonWriter.name("steps");
    if (object.steps() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<List<LegStep>> stepsAdapter = this.stepsAdapter;
      if (stepsAdapter == null) {
        this.stepsAdapter = stepsAdapter = (TypeAdapter<List<LegStep>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, LegStep.class));
      }
      stepsAdapter.write(jsonWriter, object.steps());
    }
    jsonWriter.name("annotation");
    if (object.annotation() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<LegAnnotation> annotationAdapter = this.annotationAdapter;
      if (annotationAdapter == null) {
        this.annotationAdapter = annotationAdapter = this.gson.getAdapter(LegAnnotation.class);
      }
      annotationAdapter.write(jsonWriter, object.annotation());
    }
    // All five names are always emitted, in the order distance, duration, summary, steps,
    // annotation, whatever order the input had.
    jsonWriter.endObject();
  }

  @Override
  public String toString() {
    // Returns a fixed label naming the adapted type; it reads no state.
    return "TypeAdapter(RouteLeg)";
  }
}
