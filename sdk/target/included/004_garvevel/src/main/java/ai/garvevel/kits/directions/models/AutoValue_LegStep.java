package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.kits.directions.models.literals.Distance;
import ai.garvevel.kits.directions.models.literals.Duration;
import ai.garvevel.kits.directions.models.literals.RoadShield;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Concrete value class for LegStep. Every value is handed unchanged to the superclass, in the same
 * order as its constructor.
 */
final class AutoValue_LegStep extends $AutoValue_LegStep {
  AutoValue_LegStep(
          @Nullable Distance rawDistance,
          @Nullable Duration rawDuration,
          @Nullable String geometry,
          @Nullable String name,
          @Nullable String ref,
          @Nullable String destinations,
          @Nullable String mode,
          @Nullable String pronunciation,
          @Nullable String rotaryName,
          @Nullable String rotaryPronunciation,
          StepManeuver maneuver,
          @Nullable List<VoiceInstructions> voiceInstructions,
          @Nullable List<BannerInstructions> bannerInstructions,
          @Nullable String drivingSide,
          @Nullable Double weight,
          @Nullable List<StepIntersection> intersections,
          @Nullable String exits,
          @Nullable RoadShield roadShield) {
    super(rawDistance, rawDuration, geometry, name, ref, destinations, mode, pronunciation, rotaryName, rotaryPronunciation, maneuver, voiceInstructions, bannerInstructions, drivingSide, weight, intersections, exits, roadShield);
  }

  /**
   * Gson adapter that maps a LegStep to and from a JSON object. Delegate adapters for member types
   * are fetched from the given Gson on first use and cached in volatile fields.
   */
  static final class GsonTypeAdapter extends TypeAdapter<LegStep> {
    // Delegate adapters, looked up lazily from gson and cached
    private volatile TypeAdapter<Distance> distance_adapter;
    private volatile TypeAdapter<Duration> duration_adapter;
    private volatile TypeAdapter<String> string_adapter;
    private volatile TypeAdapter<StepManeuver> stepManeuver_adapter;
    private volatile TypeAdapter<List<VoiceInstructions>> list__voiceInstructions_adapter;
    private volatile TypeAdapter<List<BannerInstructions>> list__bannerInstructions_adapter;
    private volatile TypeAdapter<Double> double__adapter;
    private volatile TypeAdapter<List<StepIntersection>> list__stepIntersection_adapter;
    private volatile TypeAdapter<RoadShield> roadShield_adapter;
    private final Gson gson;
    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    public String toString() {
      return "TypeAdapter(" + "LegStep" + ")";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(JsonWriter out, LegStep value) throws IOException {
      // A null step is written as a bare JSON null instead of an object.
      if (value == null) {
        out.nullValue();
        return;
      }
      out.beginObject();
      // Every member is written with its name, and missing values go out as JSON null. Whether a
      // null member's key appears in the output then depends on the writer's serializeNulls
      // setting.
      out.name("distance");
      if (value.rawDistance() == null) {
        out.nullValue();
      } else {
        TypeAdapter<Distance> distance_adapter;
        // The field is read once into a local so the null check and the write use the same
        // reference. Two threads may both look up the adapter at once; the last store wins and
        // each uses its own copy, so the race costs only a repeated lookup.
        if ((distance_adapter = this.distance_adapter) == null) {
          this.distance_adapter = distance_adapter = gson.getAdapter(Distance.class);
        }
        distance_adapter.write(out, value.rawDistance());
      }
      out.name("duration");
      if (value.rawDuration() == null) {
        out.nullValue();
      } else {
        TypeAdapter<Duration> duration_adapter;
        if ((duration_adapter = this.duration_adapter) == null) {
          this.duration_adapter = duration_adapter = gson.getAdapter(Duration.class);
        }
        duration_adapter.write(out, value.rawDuration());
      }
      out.name("geometry");
      if (value.geometry() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.geometry());
      }
      out.name("name");
      if (value.name() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.name());
      }
      // JSON keys are not always the accessor names: ref() goes under "reference", roadShield()
      // under "road_shield_type", and rawDistance()/rawDuration() under "distance"/"duration".
      // read() must match these exact keys, or a written step will not read back.
      out.name("reference");
      if (value.ref() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.ref());
      }
      out.name("destinations");
      if (value.destinations() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.destinations());
      }
      out.name("mode");
      if (value.mode() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.mode());
      }
      out.name("pronunciation");
      if (value.pronunciation() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.pronunciation());
      }
      out.name("rotary_name");
      if (value.rotaryName() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.rotaryName());
      }
      out.name("rotary_pronunciation");
      if (value.rotaryPronunciation() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.rotaryPronunciation());
      }
      out.name("maneuver");
      // maneuver() is checked like the optional members, so a step without a maneuver is still
      // written, with a null value.
      if (value.maneuver() == null) {
        out.nullValue();
      } else {
        TypeAdapter<StepManeuver> stepManeuver_adapter;
        if ((stepManeuver_adapter = this.stepManeuver_adapter) == null) {
          this.stepManeuver_adapter = stepManeuver_adapter = gson.getAdapter(StepManeuver.class);
        }
        stepManeuver_adapter.write(out, value.maneuver());
      }
      out.name("voiceInstructions");
      if (value.voiceInstructions() == null) {
        out.nullValue();
      } else {
        TypeAdapter<List<VoiceInstructions>> list__voiceInstructions_adapter;
        if ((list__voiceInstructions_adapter = this.list__voiceInstructions_adapter) == null) {
          // TypeToken.getParameterized returns a wildcard token, so the adapter for
          // List<VoiceInstructions> needs this unchecked cast. The same applies to the other list
          // members.
          this.list__voiceInstructions_adapter = list__voiceInstructions_adapter = (TypeAdapter<List<VoiceInstructions>>)
                  gson.getAdapter(TypeToken.getParameterized(List.class, VoiceInstructions.class));
        }
        list__voiceInstructions_adapter.write(out, value.voiceInstructions());
      }
      out.name("bannerInstructions");
      if (value.bannerInstructions() == null) {
        out.nullValue();
      } else {
        TypeAdapter<List<BannerInstructions>> list__bannerInstructions_adapter;
        if ((list__bannerInstructions_adapter = this.list__bannerInstructions_adapter) == null) {
          this.list__bannerInstructions_adapter = list__bannerInstructions_adapter = (TypeAdapter<List<BannerInstructions>>)
                  gson.getAdapter(TypeToken.getParameterized(List.class, BannerInstructions.class));
        }
        list__bannerInstructions_adapter.write(out, value.bannerInstructions());
      }
      out.name("driving_side");
      if (value.drivingSide() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.drivingSide());
      }
      out.name("weight");
      if (value.weight() == null) {
        out.nullValue();
      } else {
        TypeAdapter<Double> double__adapter;
        if ((double__adapter = this.double__adapter) == null) {
          this.double__adapter = double__adapter = gson.getAdapter(Double.class);
        }
        double__adapter.write(out, value.weight());
      }
      out.name("intersections");
      if (value.intersections() == null) {
        out.nullValue();
      } else {
        TypeAdapter<List<StepIntersection>> list__stepIntersection_adapter;
        if ((list__stepIntersection_adapter = this.list__stepIntersection_adapter) == null) {
          this.list__stepIntersection_adapter = list__stepIntersection_adapter = (TypeAdapter<List<StepIntersection>>)
                  gson.getAdapter(TypeToken.getParameterized(List.class, StepIntersection.class));
        }
        list__stepIntersection_adapter.write(out, value.intersections());
      }
      out.name("exits");
      if (value.exits() == null) {
        out.nullValue();
      } else {
        TypeAdapter<String> string_adapter;
        if ((string_adapter = this.string_adapter) == null) {
          this.string_adapter = string_adapter = gson.getAdapter(String.class);
        }
        string_adapter.write(out, value.exits());
      }
      out.name("road_shield_type");
      if (value.roadShield() == null) {
        out.nullValue();
      } else {
        TypeAdapter<RoadShield> roadShield_adapter;
        if ((roadShield_adapter = this.roadShield_adapter) == null) {
          this.roadShield_adapter = roadShield_adapter = gson.getAdapter(RoadShield.class);
        }
        roadShield_adapter.write(out, value.roadShield());
      }
      out.endObject();
    }

    @SuppressWarnings("unchecked")
    @Override
    public LegStep read(JsonReader in) throws IOException {
      // A top-level JSON null yields a null LegStep, mirroring write(), which emits null for a
      // null value.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      in.beginObject();
      LegStep.Builder builder = LegStep.builder();
      // Members may arrive in any order. A key that appears twice calls its builder setter once
      // for each occurrence, in document order.
      while (in.hasNext()) {
        String _name = in.nextName();
        // A JSON null for any member is consumed and skipped, so that builder field is left unset
        // rather than set to null. This applies to "maneuver" as well, the only constructor
        // parameter not marked @Nullable.
        if (in.peek() == JsonToken.NULL) {
          in.nextNull();
          continue;
        }
        // Each case must consume exactly one value from the reader; otherwise the next nextName()
        // or the closing endObject() will fail.
        switch (_name) {
          case "distance":
            TypeAdapter<Distance> distance_adapter;
            if ((distance_adapter = this.distance_adapter) == null) {
              this.distance_adapter = distance_adapter = gson.getAdapter(Distance.class);
            }
            builder.rawDistance(distance_adapter.read(in));
            break;
          case "duration":
            TypeAdapter<Duration> duration_adapter;
            if ((duration_adapter = this.duration_adapter) == null) {
              this.duration_adapter = duration_adapter = gson.getAdapter(Duration.class);
            }
            builder.rawDuration(duration_adapter.read(in));
            break;
          case "geometry":
            TypeAdapter<String> string_adapter;
            if ((string_adapter = this.string_adapter) == null) {
              this.string_adapter = string_adapter = gson.getAdapter(String.class);
            }
            builder.geometry(string_adapter.read(in));
            break;
          case "name":
            // Switch cases share one scope, so each String case needs its own local name; all of
            // them still read and fill the single shared string_adapter field.
            TypeAdapter<String> string_adapter_1;
            if ((string_adapter_1 = this.string_adapter) == null) {
              this.string_adapter = string_adapter_1 = gson.getAdapter(String.class);
            }
            builder.name(string_adapter_1.read(in));
            break;
          case "reference":
            TypeAdapter<String> string_adapter_2;
            if ((string_adapter_2 = this.string_adapter) == null) {
              this.string_adapter = string_adapter_2 = gson.getAdapter(String.class);
            }
            builder.ref(string_adapter_2.read(in));
            break;
          case "destinations":
            TypeAdapter<String> string_adapter_3;
            if ((string_adapter_3 = this.string_adapter) == null) {
              this.string_adapter = string_adapter_3 = gson.getAdapter(String.class);
            }
            builder.destinations(string_adapter_3.read(in));
            break;
          case "mode":
            TypeAdapter<String> string_adapter_4;
            if ((string_adapter_4 = this.string_adapter) == null) {
              this.string_adapter = string_adapter_4 = gson.getAdapter(String.class);
            }
            builder.mode(string_adapter_4.read(in));
            break;
          case "pronunciation":
            TypeAdapter<String> string_adapter_5;
            if ((string_adapter_5 = this.string_adapter) == null) {
              this.string_adapter = string_adapter_5 = gson.getAdapter(String.class);
            }
            builder.pronunciation(string_adapter_5.read(in));
            break;
          case "rotary_name":
            TypeAdapter<String> string_adapter_6;
            if ((string_adapter_6 = this.string_adapter) == null) {
              this.string_adapter = string_adapter_6 = gson.getAdapter(String.class);
            }
            builder.rotaryName(string_adapter_6.read(in));
            break;
          case "rotary_pronunciation":
            TypeAdapter<String> string_adapter_7;
            if ((string_adapter_7 = this.string_adapter) == null) {
              this.string_adapter = string_adapter_7 = gson.getAdapter(String.class);
            }
            builder.rotaryPronunciation(string_adapter_7.read(in));
            break;
          case "maneuver":
            TypeAdapter<StepManeuver> stepManeuver_adapter;
            if ((stepManeuver_adapter = this.stepManeuver_adapter) == null) {
              this.stepManeuver_adapter = stepManeuver_adapter = gson.getAdapter(StepManeuver.class);
            }
            builder.maneuver(stepManeuver_adapter.read(in));
            break;
          case "voiceInstructions":
            TypeAdapter<List<VoiceInstructions>> list__voiceInstructions_adapter;
            if ((list__voiceInstructions_adapter = this.list__voiceInstructions_adapter) == null) {
              this.list__voiceInstructions_adapter = list__voiceInstructions_adapter = (TypeAdapter<List<VoiceInstructions>>)
                      gson.getAdapter(TypeToken.getParameterized(List.class, VoiceInstructions.class));
            }
            builder.voiceInstructions(list__voiceInstructions_adapter.read(in));
            break;
          case "bannerInstructions":
            TypeAdapter<List<BannerInstructions>> list__bannerInstructions_adapter;
            if ((list__bannerInstructions_adapter = this.list__bannerInstructions_adapter) == null) {
              this.list__bannerInstructions_adapter = list__bannerInstructions_adapter = (TypeAdapter<List<BannerInstructions>>)
                      gson.getAdapter(TypeToken.getParameterized(List.class, BannerInstructions.class));
            }
            builder.bannerInstructions(list__bannerInstructions_adapter.read(in));
            break;
          case "driving_side":
            TypeAdapter<String> string_adapter_8;
            if ((string_adapter_8 = this.string_adapter) == null) {
              this.string_adapter = string_adapter_8 = gson.getAdapter(String.class);
            }
            builder.drivingSide(string_adapter_8.read(in));
            break;
          case "weight":
            TypeAdapter<Double> double__adapter;
            if ((double__adapter = this.double__adapter) == null) {
              this.double__adapter = double__adapter = gson.getAdapter(Double.class);
            }
            builder.weight(double__adapter.read(in));
            break;
          case "intersections":
            TypeAdapter<List<StepIntersection>> list__stepIntersection_adapter;
            if ((list__stepIntersection_adapter = this.list__stepIntersection_adapter) == null) {
              this.list__stepIntersection_adapter = list__stepIntersection_adapter = (TypeAdapter<List<StepIntersection>>)
                      gson.getAdapter(TypeToken.getParameterized(List.class, StepIntersection.class));
            }
            builder.intersections(list__stepIntersection_adapter.read(in));
            break;
          case "exits":
            TypeAdapter<String> string_adapter_9;
            if ((string_adapter_9 = this.string_adapter) == null) {
              this.string_adapter = string_adapter_9 = gson.getAdapter(String.class);
            }
            builder.exits(string_adapter_9.read(in));
            break;
          case "road_shield_type":
            TypeAdapter<RoadShield> roadShield_adapter;
            if ((roadShield_adapter = this.roadShield_adapter) == null) {
              this.roadShield_adapter = roadShield_adapter = gson.getAdapter(RoadShield.class);
            }
            builder.roadShield(roadShield_adapter.read(in));
            break;
          // Unknown keys are skipped whole, including nested objects and arrays, so extra members
          // in the response do not fail the parse.
          default:
            in.skipValue();
            break;
        }
      }
      // Consumes the closing brace once every member has been handled. build() then receives only
      // the fields that were present and non-null.
      in.endObject();
      return builder.build();
    }
  }
}
