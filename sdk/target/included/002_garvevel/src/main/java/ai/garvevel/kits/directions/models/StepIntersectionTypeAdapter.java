/*
 * Converts StepIntersection values to and from JSON objects for Gson, and maps the JSON keys
 * intersection_in and intersection_out onto the in and out properties. Reading walks the object
 * key by key, feeds each value into a StepIntersectionBuilder and builds the result once the
 * object closes. Writing emits every key in a fixed order, taking each value from the object's
 * accessors. Both directions hand each field to an adapter obtained from the shared Gson instance;
 * the adapter is fetched the first time it is needed and kept in a volatile field that read and
 * write share.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Coordinate;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

@SuppressWarnings({"unchecked","rawtypes"})
public final class StepIntersectionTypeAdapter extends TypeAdapter<StepIntersection> {
  // Source of every delegate adapter and the only field set by the constructor; the adapter fields
  // below start null and are filled from it on first use.
  public final Gson gson;
  // Each cached adapter stays null until the first read or write that needs it. Volatile lets a
  // reference stored by one thread be seen by others, and a race only means that both threads
  // fetch an adapter from gson.
  public volatile TypeAdapter<Coordinate> coordinateAdapter;
  public volatile TypeAdapter<List<Integer>> bearingsAdapter;
  public volatile TypeAdapter<List<String>> classesAdapter;
  public volatile TypeAdapter<List<Boolean>> entryAdapter;
  // Shared by intersection_in and intersection_out, since both hold Integer values.
  public volatile TypeAdapter<Integer> integerAdapter;
  public volatile TypeAdapter<List<IntersectionLanes>> lanesAdapter;

  public StepIntersectionTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public final String toString() {
    return "TypeAdapter(" + "StepIntersection" + ")";
  }

  @Override
  @SuppressWarnings("unchecked")
  public final StepIntersection read(JsonReader jsonReader) throws IOException {
    // A JSON null in place of the whole object is consumed and yields null rather than a
    // StepIntersection, so callers must accept a null result.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    // Throws IllegalStateException when the next token is not an object start, for example an
    // array or a number.
    jsonReader.beginObject();
    StepIntersectionBuilder builder = new StepIntersectionBuilder();
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      // A member whose value is null is consumed and skipped, so the builder keeps its default;
      // {"bearings": null} reads exactly like an object with no bearings key.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      // Keys may come in any order. When a key appears twice, the later value overwrites the
      // earlier one, because each case simply assigns to the builder.
      switch (name) {
          case "location": {
            TypeAdapter<Coordinate> locationAdapter
                = coordinateAdapter;
            if (locationAdapter == null) {
              locationAdapter = gson.getAdapter(Coordinate.class);
              coordinateAdapter = locationAdapter;
            }
            Coordinate location = locationAdapter.read(jsonReader);
            // Location goes through the builder's rawLocation method, while the other keys are
            // assigned straight to builder fields.
            builder.rawLocation(location);
            continue;
          }
          case "bearings": {
            TypeAdapter<List<Integer>> bearingsAdapter
                = this.bearingsAdapter;
            if (bearingsAdapter == null) {
              // getParameterized returns a wildcard token, so the adapter is cast to the concrete
              // List type; the class-level suppression covers this unchecked cast.
              bearingsAdapter = (TypeAdapter<List<Integer>>) gson.getAdapter(TypeToken.getParameterized(List.class, Integer.class));
              this.bearingsAdapter = bearingsAdapter;
            }
            List<Integer> bearings = bearingsAdapter.read(jsonReader);
            builder.bearings = bearings;
            continue;
          }
          case "classes": {
            TypeAdapter<List<String>> classesAdapter
                = this.classesAdapter;
            if (classesAdapter == null) {
              classesAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
              this.classesAdapter = classesAdapter;
            }
            List<String> classes = classesAdapter.read(jsonReader);
            builder.classes = classes;
            continue;
          }
          case "entry": {
            TypeAdapter<List<Boolean>> entryAdapter
                = this.entryAdapter;
            if (entryAdapter == null) {
              entryAdapter = (TypeAdapter<List<Boolean>>) gson.getAdapter(TypeToken.getParameterized(List.class, Boolean.class));
              this.entryAdapter = entryAdapter;
            }
            List<Boolean> entry = entryAdapter.read(jsonReader);
            builder.entry = entry;
            continue;
          }
          // The JSON key intersection_in fills the builder's in field, and intersection_out fills
          // out.
          case "intersection_in": {
            TypeAdapter<Integer> inAdapter
                = integerAdapter;
            if (inAdapter == null) {
              inAdapter = gson.getAdapter(Integer.class);
              integerAdapter = inAdapter;
            }
            Integer in = inAdapter.read(jsonReader);
            builder.in = in;
            continue;
          }
          case "intersection_out": {
            TypeAdapter<Integer> outAdapter
                = integerAdapter;
            if (outAdapter == null) {
              outAdapter = gson.getAdapter(Integer.class);
              integerAdapter = outAdapter;
            }
            Integer out = outAdapter.read(jsonReader);
            builder.out = out;
            continue;
          }
          case "lanes": {
            TypeAdapter<List<IntersectionLanes>> lanesAdapter
                = this.lanesAdapter;
            if (lanesAdapter == null) {
              lanesAdapter = (TypeAdapter<List<IntersectionLanes>>) gson.getAdapter(TypeToken.getParameterized(List.class, IntersectionLanes.class));
              this.lanesAdapter = lanesAdapter;
            }
            List<IntersectionLanes> lanes = lanesAdapter.read(jsonReader);
            builder.lanes = lanes;
            continue;
          }
        default: {
          // Unknown keys are skipped whole, nested values included, so the reader stays aligned
          // and endObject below finds this object's end.
          jsonReader.skipValue();
        }
      }
    }
    jsonReader.endObject();
    // Any key absent from the JSON leaves its builder field at whatever default
    // StepIntersectionBuilder gives it.
    return builder.build();
  }

  @Override
  public final void write(JsonWriter jsonWriter, StepIntersection object) throws IOException {
    // A null intersection is written as a bare JSON null, the form that read turns back into null.
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    // Every key is written in a fixed order, with an explicit null for each absent value. Whether
    // a name and null pair reaches the output depends on the writer's serializeNulls setting, and
    // read skips such nulls either way.
    jsonWriter.beginObject();
    jsonWriter.name("location");
    if (object.rawLocation() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<Coordinate> locationAdapter
          = coordinateAdapter;
      if (locationAdapter == null) {
        locationAdapter = gson.getAdapter(Coordinate.class);
        coordinateAdapter = locationAdapter;
      }
      // rawLocation is written under the key location, mirroring the read case.
      locationAdapter.write(jsonWriter, object.rawLocation());
    }
    jsonWriter.name("bearings");
    if (object.bearings() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<List<Integer>> bearingsAdapter
          = this.bearingsAdapter;
      if (bearingsAdapter == null) {
        bearingsAdapter = (TypeAdapter<List<Integer>>) gson.getAdapter(TypeToken.getParameterized(List.class, Integer.class));
        this.bearingsAdapter = bearingsAdapter;
      }
      bearingsAdapter.write(jsonWriter, object.bearings());
    }
    jsonWriter.name("classes");
    if (object.classes() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<List<String>> classesAdapter
          = this.classesAdapter;
      if (classesAdapter == null) {
        classesAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
        this.classesAdapter = classesAdapter;
      }
      classesAdapter.write(jsonWriter, object.classes());
    }
    jsonWriter.name("entry");
    if (object.entry() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<List<Boolean>> entryAdapter
          = this.entryAdapter;
      if (entryAdapter == null) {
        entryAdapter = (TypeAdapter<List<Boolean>>) gson.getAdapter(TypeToken.getParameterized(List.class, Boolean.class));
        this.entryAdapter = entryAdapter;
      }
      entryAdapter.write(jsonWriter, object.entry());
    }
    // in and out are written under their intersection_ keys, so the output reads back through the
    // matching read cases.
    jsonWriter.name("intersection_in");
    if (object.in() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<Integer> inAdapter
          = integerAdapter;
      if (inAdapter == null) {
        inAdapter = gson.getAdapter(Integer.class);
        integerAdapter = inAdapter;
      }
      inAdapter.write(jsonWriter, object.in());
    }
    jsonWriter.name("intersection_out");
    if (object.out() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<Integer> outAdapter
          = integerAdapter;
      if (outAdapter == null) {
        outAdapter = gson.getAdapter(Integer.class);
        integerAdapter = outAdapter;
      }
      outAdapter.write(jsonWriter, object.out());
    }
    jsonWriter.name("lanes");
    if (object.lanes() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<List<IntersectionLanes>> lanesAdapter
          = this.lanesAdapter;
      if (lanesAdapter == null) {
        lanesAdapter = (TypeAdapter<List<IntersectionLanes>>) gson.getAdapter(TypeToken.getParameterized(List.class, IntersectionLanes.class));
        this.lanesAdapter = lanesAdapter;
      }
      lanesAdapter.write(jsonWriter, object.lanes());
    }
    jsonWriter.endObject();
  }
}
