/*
 * Converts StepManeuver values to and from JSON objects for Gson. Reading walks the object key by
 * key, stores each non-null value on a StepManeuverBuilder and builds the maneuver once the object
 * closes. Writing emits all ten keys from the maneuver's accessors. Each field is handled by an
 * adapter obtained from the shared Gson instance on first use and cached in a volatile field that
 * read and write share, so fields of one Java type reuse one adapter: the three bearings share the
 * Double adapter and the four text fields share the String adapter.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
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
public final class StepManeuverTypeAdapter extends TypeAdapter<StepManeuver> {
  // Only field set by the constructor; the adapter fields start null and are filled from it on
  // first use.
  public final Gson gson;
  public volatile TypeAdapter<Coordinate> coordinateAdapter;
  // Shared by bearing_before, bearing and bearing_after.
  public volatile TypeAdapter<Double> doubleAdapter;
  // Shared by instruction, display_instruction, maneuver_type and modifier.
  public volatile TypeAdapter<String> stringAdapter;
  // Reads and writes the whole voice_instruction array as a list of VoiceInstructions.
  public volatile TypeAdapter<List<VoiceInstructions>> voiceInstructionsAdapter;
  public volatile TypeAdapter<Boolean> booleanAdapter;
  // Used only for exit.
  public volatile TypeAdapter<Integer> integerAdapter;

  public StepManeuverTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override
  public final String toString() {
    return "TypeAdapter(" + "StepManeuver" + ")";
  }

  @Override
  @SuppressWarnings("unchecked")
  public final StepManeuver read(JsonReader jsonReader) throws IOException {
    // A JSON null in place of the object yields null, not an empty maneuver.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    // beginObject throws IllegalStateException unless the next token opens an object.
    jsonReader.beginObject();
    StepManeuverBuilder builder = new StepManeuverBuilder();
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      // Null members are consumed and skipped, so {"muted": null} leaves builder.muted at its
      // default, the same as if the key were missing.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      switch (name) {
          // Only coordinate goes through a builder method; every other key assigns a builder field
          // directly.
          case "coordinate": {
            // The volatile field is copied once into a local and only the local is used
            // afterwards, so the null check and the read see the same reference even if another
            // thread stores one in between.
            TypeAdapter<Coordinate> coordinateAdapter
                = this.coordinateAdapter;
            if (coordinateAdapter == null) {
              coordinateAdapter = gson.getAdapter(Coordinate.class);
              this.coordinateAdapter = coordinateAdapter;
            }
            Coordinate coordinate = coordinateAdapter.read(jsonReader);
            builder.coordinate(coordinate);
            continue;
          }
          // All three bearings are kept as Double, so a fractional value such as 12.5 survives
          // unchanged.
          case "bearing_before": {
            TypeAdapter<Double> bearingBeforeAdapter
                = doubleAdapter;
            if (bearingBeforeAdapter == null) {
              bearingBeforeAdapter = gson.getAdapter(Double.class);
              doubleAdapter = bearingBeforeAdapter;
            }
            Double bearingBefore = bearingBeforeAdapter.read(jsonReader);
            builder.bearingBefore = bearingBefore;
            continue;
          }
          case "bearing": {
            TypeAdapter<Double> bearingAdapter
                = doubleAdapter;
            if (bearingAdapter == null) {
              bearingAdapter = gson.getAdapter(Double.class);
              doubleAdapter = bearingAdapter;
            }
            Double bearing = bearingAdapter.read(jsonReader);
            builder.bearing = bearing;
            continue;
          }
          case "bearing_after": {
            TypeAdapter<Double> bearingAfterAdapter
                = doubleAdapter;
            if (bearingAfterAdapter == null) {
              bearingAfterAdapter = gson.getAdapter(Double.class);
              doubleAdapter = bearingAfterAdapter;
            }
            Double bearingAfter = bearingAfterAdapter.read(jsonReader);
            builder.bearingAfter = bearingAfter;
            continue;
          }
          case "instruction": {
            TypeAdapter<String> instructionAdapter
                = stringAdapter;
            if (instructionAdapter == null) {
              instructionAdapter = gson.getAdapter(String.class);
              stringAdapter = instructionAdapter;
            }
            String instruction = instructionAdapter.read(jsonReader);
            builder.instruction = instruction;
            continue;
          }
          // display_instruction is read separately from instruction, so a maneuver can carry two
          // different texts.
          case "display_instruction": {
            TypeAdapter<String> instructionAdapter
                = stringAdapter;
            if (instructionAdapter == null) {
              instructionAdapter = gson.getAdapter(String.class);
              stringAdapter = instructionAdapter;
            }
            String displayInstruction = instructionAdapter.read(jsonReader);
            builder.displayInstruction = displayInstruction;
            continue;
          }
          // The JSON key maneuver_type fills the builder's type field, which matches type() on
          // write.
          case "maneuver_type": {
            TypeAdapter<String> typeAdapter
                = stringAdapter;
            if (typeAdapter == null) {
              typeAdapter = gson.getAdapter(String.class);
              stringAdapter = typeAdapter;
            }
            String type = typeAdapter.read(jsonReader);
            builder.type = type;
            continue;
          }
          case "modifier": {
            TypeAdapter<String> modifierAdapter
                = stringAdapter;
            if (modifierAdapter == null) {
              modifierAdapter = gson.getAdapter(String.class);
              stringAdapter = modifierAdapter;
            }
            String modifier = modifierAdapter.read(jsonReader);
            builder.modifier = modifier;
            continue;
          }
          case "muted": {
            TypeAdapter<Boolean> mutedAdapter
                = booleanAdapter;
            if (mutedAdapter == null) {
              mutedAdapter = gson.getAdapter(Boolean.class);
              booleanAdapter = mutedAdapter;
            }
            Boolean muted = mutedAdapter.read(jsonReader);
            builder.muted = muted;
            continue;
          }
          // The singular key voice_instruction carries a list and fills builder.voiceInstructions.
          case "voice_instruction": {
            TypeAdapter<List<VoiceInstructions>> voiceInstructionAdapter
                = this.voiceInstructionsAdapter;
            if (voiceInstructionAdapter == null) {
              voiceInstructionAdapter = (TypeAdapter<List<VoiceInstructions>>) gson.getAdapter(TypeToken.getParameterized(List.class, VoiceInstructions.class));
              this.voiceInstructionsAdapter = voiceInstructionAdapter;
            }
            List<VoiceInstructions> voiceInstructions = voiceInstructionAdapter.read(jsonReader);
            builder.voiceInstructions = voiceInstructions;
            continue;
          }
          // exit is read as an Integer, so a fractional value such as 2.5 makes the read fail
          // instead of being rounded.
          case "exit": {
            TypeAdapter<Integer> exitAdapter
                = integerAdapter;
            if (exitAdapter == null) {
              exitAdapter = gson.getAdapter(Integer.class);
              integerAdapter = exitAdapter;
            }
            Integer exit = exitAdapter.read(jsonReader);
            builder.exit = exit;
            continue;
          }
        default: {
          // Unknown keys are skipped together with their whole value, so endObject can match the
          // close of this object.
          jsonReader.skipValue();
        }
      }
    }
    jsonReader.endObject();
    // Keys that never appeared leave their builder fields at StepManeuverBuilder's defaults.
    return builder.build();
  }

  @Override
  public final void write(JsonWriter jsonWriter, StepManeuver object) throws IOException {
    // A null maneuver becomes a bare JSON null, which read maps back to null.
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    // All ten keys are always written, each with an explicit null when its accessor returns null.
    // With serializeNulls off the writer drops those pairs, and read ignores them anyway.
    jsonWriter.beginObject();
    jsonWriter.name("coordinate");
    if (object.coordinate() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<Coordinate> coordinateAdapter
          = this.coordinateAdapter;
      if (coordinateAdapter == null) {
        coordinateAdapter = gson.getAdapter(Coordinate.class);
        this.coordinateAdapter = coordinateAdapter;
      }
      coordinateAdapter.write(jsonWriter, object.coordinate());
    }
    jsonWriter.name("bearing_before");
    if (object.bearingBefore() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<Double> bearingBeforeAdapter
          = doubleAdapter;
      if (bearingBeforeAdapter == null) {
        bearingBeforeAdapter = gson.getAdapter(Double.class);
        doubleAdapter = bearingBeforeAdapter;
      }
      bearingBeforeAdapter.write(jsonWriter, object.bearingBefore());
    }
    jsonWriter.name("bearing");
    if (object.bearing() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<Double> bearingAdapter = doubleAdapter;
      if (bearingAdapter == null) {
        bearingAdapter = gson.getAdapter(Double.class);
        doubleAdapter = bearingAdapter;
      }
      bearingAdapter.write(jsonWriter, object.bearing());
    }
    jsonWriter.name("bearing_after");
    if (object.bearingAfter() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<Double> bearingAfterAdapter = doubleAdapter;
      if (bearingAfterAdapter == null) {
        bearingAfterAdapter = gson.getAdapter(Double.class);
        doubleAdapter = bearingAfterAdapter;
      }
      bearingAfterAdapter.write(jsonWriter, object.bearingAfter());
    }
    jsonWriter.name("instruction");
    if (object.instruction() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<String> instructionAdapter = stringAdapter;
      if (instructionAdapter == null) {
        instructionAdapter = gson.getAdapter(String.class);
        stringAdapter = instructionAdapter;
      }
      instructionAdapter.write(jsonWriter, object.instruction());
    }
    jsonWriter.name("display_instruction");
    if (object.displayInstruction() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<String> instructionAdapter = stringAdapter;
      if (instructionAdapter == null) {
        instructionAdapter = gson.getAdapter(String.class);
        stringAdapter = instructionAdapter;
      }
      instructionAdapter.write(jsonWriter, object.displayInstruction());
    }
    // voice_instruction is written before maneuver_type, unlike the order of the read switch; this
    // does not matter on read, because cases are chosen by key name.
    jsonWriter.name("voice_instruction");
    if (object.voiceInstructions() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<List<VoiceInstructions>> voiceInstructionAdapter
          = this.voiceInstructionsAdapter;
      if (voiceInstructionAdapter == null) {
        voiceInstructionAdapter = (TypeAdapter<List<VoiceInstructions>>) gson.getAdapter(TypeToken.getParameterized(List.class, VoiceInstructions.class));
        this.voiceInstructionsAdapter = voiceInstructionAdapter;
      }
      voiceInstructionAdapter.write(jsonWriter, object.voiceInstructions());
    }
    // type() is written under maneuver_type so that it round-trips through the matching read case.
    jsonWriter.name("maneuver_type");
    if (object.type() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<String> typeAdapter = stringAdapter;
      if (typeAdapter == null) {
        typeAdapter = gson.getAdapter(String.class);
        stringAdapter = typeAdapter;
      }
      typeAdapter.write(jsonWriter, object.type());
    }
    jsonWriter.name("modifier");
    if (object.modifier() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<String> modifierAdapter = stringAdapter;
      if (modifierAdapter == null) {
        modifierAdapter = gson.getAdapter(String.class);
        stringAdapter = modifierAdapter;
      }
      modifierAdapter.write(jsonWriter, object.modifier());
    }
    // muted is a Boolean object, so null, true and false are three distinct states, and only null
    // becomes a JSON null here.
    jsonWriter.name("muted");
    if (object.muted() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<Boolean> mutedAdapter = booleanAdapter;
      if (mutedAdapter == null) {
        mutedAdapter = gson.getAdapter(Boolean.class);
        booleanAdapter = mutedAdapter;
      }
      mutedAdapter.write(jsonWriter, object.muted());
    }
    // The Integer adapter writes exit as a plain JSON number, such as 2, with no fractional part.
    jsonWriter.name("exit");
    if (object.exit() == null) {
      jsonWriter.nullValue();
    }
    else {
      TypeAdapter<Integer> exitAdapter = integerAdapter;
      if (exitAdapter == null) {
        exitAdapter = gson.getAdapter(Integer.class);
        integerAdapter = exitAdapter;
      }
      exitAdapter.write(jsonWriter, object.exit());
    }
    // Closes the object opened at the top of write; every name written since then has been given a
    // value, so the writer's nesting stays balanced.
    jsonWriter.endObject();
  }
}
