package ai.garvevel.navigation.core.configurationapi;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;

/**
 * Immutable model of the query interval for the cloud configuration api
 * <p>
 * Instances are created through {@link Builder}.
 */
@AutoValue
public abstract class ConfigurationApiQueryInterval {
    /**
     * The length of interval to query the cloud configuration api
     * @return int
     */
    public abstract int queryInterval();

    /**
     * the time unit for the interval, such as minute, hour, or day
     * @return String
     */
    public abstract String unit();

     /**
     * This builder can be used to set the values describing the {@link ConfigurationApiQueryInterval}.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder queryInterval(int  queryInterval);
        public abstract Builder unit(String unit);

        public abstract ConfigurationApiQueryInterval build();
    }


    /**
     * The defaults are 24 hours, i.e. one query per day unless the setters override them.
     */
    public static Builder builder() {
       return new $AutoValue_ConfigurationApiQueryInterval.Builder()
               .queryInterval(24)
               .unit("hour");
    }

    /**
     * Returns the generated Gson adapter for this type.
     */
    public static TypeAdapter<ConfigurationApiQueryInterval> typeAdapter(Gson gson) {
       return new AutoValue_ConfigurationApiQueryInterval.GsonTypeAdapter(gson);
    }

    /**
     * A fresh Gson is built on every call. Malformed JSON makes Gson throw instead of returning a
     * default.
     */
    public static ConfigurationApiQueryInterval fromJson(final String json) {
       GsonBuilder gsonBuilder = new GsonBuilder();
       gsonBuilder.registerTypeAdapterFactory(ConfigurationAdapterFactory.create());
       Gson gson = gsonBuilder.create();

       return gson.fromJson(json, ConfigurationApiQueryInterval.class);
    }



    
}
