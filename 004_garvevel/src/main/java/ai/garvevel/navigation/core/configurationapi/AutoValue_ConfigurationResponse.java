/*
 * Backs the ConfigurationResponse model with a concrete class and a Gson TypeAdapter that maps it
 * to and from a JSON object. The constructor only forwards its eight values to the superclass in
 * declaration order. Writing emits the keys id, sdkVersion, appVersion, platform, value, orgId,
 * createdAt and updatedAt in that order. Reading accepts them in any order, fills a
 * ConfigurationResponse builder and calls build(). Delegate adapters are looked up from the
 * supplied Gson on first need and cached in volatile fields, so fields of the same Java type share
 * one adapter.
 */
package ai.garvevel.navigation.core.configurationapi;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_ConfigurationResponse extends $AutoValue_ConfigurationResponse {

  AutoValue_ConfigurationResponse(
      final int id,
      @Nullable final String sdkVersion,
      @Nullable final String appVersion,
      @Nullable final java.util.List<Integer> platform,
      final ai.garvevel.navigation.core.configurationapi.ConfigurationValue value,
      final int orgId,
      final long createdAt,
      final long updatedAt) {
    super(
        id,
        sdkVersion,
        appVersion,
        platform,
        value,
        orgId,
        createdAt,
        updatedAt);
  }

  /**
   * Holds no state apart from the adapter cache, so one instance can serve repeated reads and
   * writes. The Gson passed in decides which adapters handle nested types.
   */
  static final class GsonTypeAdapter extends TypeAdapter<ai.garvevel.navigation.core.configurationapi.ConfigurationResponse> {

    private final Gson gson;
    // adapters are created lazily on first use
    private volatile TypeAdapter<Integer> intAdapter;
    /**
     * Shared by sdkVersion and appVersion.
     */
    private volatile TypeAdapter<String> stringAdapter;
    /**
     * Looked up with a parameterized TypeToken so Gson knows the elements are Integer; the
     * unchecked cast back to List<Integer> relies on that token.
     */
    private volatile TypeAdapter<java.util.List<Integer>> listIntegerAdapter;
    private volatile TypeAdapter<ConfigurationValue> configurationValueAdapter;
    /**
     * Shared by createdAt and updatedAt.
     */
    private volatile TypeAdapter<Long> longAdapter;

    GsonTypeAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void write(JsonWriter jsonWriter, ai.garvevel.navigation.core.configurationapi.ConfigurationResponse object) throws IOException {
      // A null model is written as a JSON null instead of an object.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("id");
      // Each use copies the volatile field to a local, fills it from Gson once if it is empty,
      // then works on the local, so the field is read only once per use.
      TypeAdapter<Integer> intAdapter = this.intAdapter;
      if (intAdapter == null) {
        intAdapter = gson.getAdapter(Integer.class);
        this.intAdapter = intAdapter;
      }
      intAdapter.write(jsonWriter, object.id());
      // Nullable fields are written as the key followed by a JSON null; a JsonWriter with null
      // serialization turned off drops such pairs from the output.
      if (object.sdkVersion() == null) {
        jsonWriter.name("sdkVersion");
        jsonWriter.nullValue();
      } else {
        jsonWriter.name("sdkVersion");
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = gson.getAdapter(String.class);
          this.stringAdapter = stringAdapter;
        }
        stringAdapter.write(jsonWriter, object.sdkVersion());
      }
      if (object.appVersion() == null) {
        jsonWriter.name("appVersion");
        jsonWriter.nullValue();
      } else {
        jsonWriter.name("appVersion");
        TypeAdapter<String> stringAdapter = this.stringAdapter;
        if (stringAdapter == null) {
          stringAdapter = gson.getAdapter(String.class);
          this.stringAdapter = stringAdapter;
        }
        stringAdapter.write(jsonWriter, object.appVersion());
      }
      if (object.platform() == null) {
        jsonWriter.name("platform");
        jsonWriter.nullValue();
      } else {
        jsonWriter.name("platform");
        TypeAdapter<java.util.List<Integer>> listIntegerAdapter = this.listIntegerAdapter;
        if (listIntegerAdapter == null) {
          listIntegerAdapter = (TypeAdapter<java.util.List<Integer>>) gson.getAdapter(TypeToken.getParameterized(java.util.List.class, Integer.class));
          this.listIntegerAdapter = listIntegerAdapter;
        }
        listIntegerAdapter.write(jsonWriter, object.platform());
      }
      // value is null-checked like the nullable fields. A non-null value goes to whatever adapter
      // the Gson instance resolves for ConfigurationValue.
      if (object.value() == null) {
        jsonWriter.name("value");
        jsonWriter.nullValue();
      } else {
        jsonWriter.name("value");
        TypeAdapter<ConfigurationValue> configurationValueAdapter = this.configurationValueAdapter;
        if (configurationValueAdapter == null) {
          configurationValueAdapter = gson.getAdapter(ConfigurationValue.class);
          this.configurationValueAdapter = configurationValueAdapter;
        }
        configurationValueAdapter.write(jsonWriter, object.value());
      }
      jsonWriter.name("orgId");
      // orgId reuses the intAdapter field already filled for id, so normally no second lookup
      // happens.
      TypeAdapter<Integer> intAdapter1 = this.intAdapter;
      if (intAdapter1 == null) {
        intAdapter1 = gson.getAdapter(Integer.class);
        this.intAdapter = intAdapter1;
      }
      intAdapter1.write(jsonWriter, object.orgId());
      jsonWriter.name("createdAt");
      TypeAdapter<Long> longAdapter = this.longAdapter;
      if (longAdapter == null) {
        longAdapter = gson.getAdapter(Long.class);
        this.longAdapter = longAdapter;
      }
      longAdapter.write(jsonWriter, object.createdAt());
      jsonWriter.name("updatedAt");
      // updatedAt likewise reuses the adapter cached for createdAt.
      TypeAdapter<Long> longAdapter1 = this.longAdapter;
      if (longAdapter1 == null) {
        longAdapter1 = gson.getAdapter(Long.class);
        this.longAdapter = longAdapter1;
      }
      longAdapter1.write(jsonWriter, object.updatedAt());
      jsonWriter.endObject();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public ai.garvevel.navigation.core.configurationapi.ConfigurationResponse read(JsonReader jsonReader) throws IOException {
      // A top-level JSON null is consumed and yields null rather than a model.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Keys absent from the input leave the matching builder property as
      // ConfigurationResponse.builder() set it, so build() decides how missing values are treated.
      ConfigurationResponse.Builder builder = ai.garvevel.navigation.core.configurationapi.ConfigurationResponse.builder();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // A null value for any key is consumed and ignored, which makes it the same as omitting
        // the key; for example {"sdkVersion": null} never calls builder.sdkVersion.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        // Key matching is exact and case sensitive; a key spelled differently falls through to
        // default.
        switch (_name) {
          case "id": {
            TypeAdapter<Integer> intAdapter = this.intAdapter;
            if (intAdapter == null) {
              intAdapter = gson.getAdapter(Integer.class);
              this.intAdapter = intAdapter;
            }
            builder.id(intAdapter.read(jsonReader));
            break;
          }
          case "sdkVersion": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            builder.sdkVersion(stringAdapter.read(jsonReader));
            break;
          }
          case "appVersion": {
            TypeAdapter<String> stringAdapter = this.stringAdapter;
            if (stringAdapter == null) {
              stringAdapter = gson.getAdapter(String.class);
              this.stringAdapter = stringAdapter;
            }
            builder.appVersion(stringAdapter.read(jsonReader));
            break;
          }
          case "platform": {
            TypeAdapter<java.util.List<Integer>> listIntegerAdapter = this.listIntegerAdapter;
            if (listIntegerAdapter == null) {
              listIntegerAdapter = (TypeAdapter<java.util.List<Integer>>) gson.getAdapter(TypeToken.getParameterized(java.util.List.class, Integer.class));
              this.listIntegerAdapter = listIntegerAdapter;
            }
            builder.platform(listIntegerAdapter.read(jsonReader));
            break;
          }
          case "value": {
            TypeAdapter<ConfigurationValue> configurationValueAdapter = this.configurationValueAdapter;
            if (configurationValueAdapter == null) {
              configurationValueAdapter = gson.getAdapter(ConfigurationValue.class);
              this.configurationValueAdapter = configurationValueAdapter;
            }
            builder.value(configurationValueAdapter.read(jsonReader));
            break;
          }
          case "orgId": {
            TypeAdapter<Integer> intAdapter1 = this.intAdapter;
            if (intAdapter1 == null) {
              intAdapter1 = gson.getAdapter(Integer.class);
              this.intAdapter = intAdapter1;
            }
            builder.orgId(intAdapter1.read(jsonReader));
            break;
          }
          case "createdAt": {
            TypeAdapter<Long> longAdapter = this.longAdapter;
            if (longAdapter == null) {
              longAdapter = gson.getAdapter(Long.class);
              this.longAdapter = longAdapter;
            }
            builder.createdAt(longAdapter.read(jsonReader));
            break;
          }
          case "updatedAt": {
            TypeAdapter<Long> longAdapter1 = this.longAdapter;
            if (longAdapter1 == null) {
              longAdapter1 = gson.getAdapter(Long.class);
              this.longAdapter = longAdapter1;
            }
            builder.updatedAt(longAdapter1.read(jsonReader));
            break;
          }
          // An unrecognised key has its whole value skipped, nested objects included, so extra
          // fields in the payload do not break parsing.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      // Consumes the closing brace so the reader is left after this object for any enclosing
      // parser.
      jsonReader.endObject();
      return builder.build();
    }

    @Override
    public String toString() {
      // Names the adapter's model type in logs and debugging output.
      return "TypeAdapter(" + "ConfigurationResponse" + ")";
    }
  }

}
