/*
 * Decides whether to query the remote configuration service or reuse the configuration cached in
 * the default SharedPreferences, and keeps that cache current. fetchNBConfiguration compares the
 * stored last-query time with the stored interval. When either is missing or the interval has
 * passed, it calls the service; otherwise it passes the cached response to the not-invoked
 * listener, or the bundled configuration.json when nothing is cached. A 200 reply rewrites the
 * cache, and 204 and other statuses are answered from it.
 */
package ai.garvevel.navigation.core.configurationapi;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.utils.LogUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfigurationApiFetcher {
    /**
     * Each call reports through exactly one path. That is the Retrofit callback when the service
     * is queried, or apiNotInvokedInterface, synchronously on the calling thread, when the cache
     * is still fresh.
     */
    protected static void fetchNBConfiguration(@NonNull final Callback<ConfigurationResponse> callback, GarveVelConfig.ApiNotInvokedInterface apiNotInvokedInterface) {
        final Context context = Garvevel.getApplicationContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastCallTimeString = preferences.getString(ConfigurationApiConstants.LAST_CONFIGURATION_CALL_TIMESTAMP_KEY, "");
        String configurationApiQueryIntervalString = preferences.getString(ConfigurationApiConstants.CONFIGURATION_API_QUERY_INTERVAL_KEY, "");

        // Empty strings are the defaults for keys never written. The timestamp is stored after 200
        // and 204 replies but the interval only after a 200, so both exist only after at least one
        // full download.
        if (lastCallTimeString.isEmpty() ||  configurationApiQueryIntervalString.isEmpty()) {
            // nothing cached yet, fetch directly
            callNBConfigurationApi(callback);
        } else {
            // check for condition to decide whether configuration needs to be fetched or not.
            ConfigurationApiQueryInterval lastConfigurationQueryInterval = ConfigurationApiQueryInterval.fromJson(configurationApiQueryIntervalString);
            if(shouldFetchConfiguration(lastCallTimeString, lastConfigurationQueryInterval)) {
                callNBConfigurationApi(callback);
            } else {
                // return the last cached configuration without calling the api
                String lastCachedConfig = preferences.getString(ConfigurationApiConstants.CONFIGURATION_RESPONSE_KEY, getDefaultConfigurationString());
                apiNotInvokedInterface.onApiNotInvoked(ConfigurationResponse.fromJson(lastCachedConfig));
            }
        }


    }

    private static void callNBConfigurationApi(@NonNull final Callback<ConfigurationResponse> callback) {
        final Context context = Garvevel.getApplicationContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ConfigurationRequestParams params = ConfigurationRequestParams.builder().build();
        String cacheId = preferences.getString(ConfigurationApiConstants.CONFIGURATION_CACHE_ID_KEY, "");
        // A stored cache id is sent along, which is what lets the service answer 204 when nothing
        // changed.
        if(!cacheId.isEmpty()) {
            params = params.toBuilder().cache(cacheId).build();
        }
        NBConfigurationService fetchTask = NBConfigurationService.builder(params).build();

        fetchTask.enqueueCall(new Callback<ConfigurationResponse>() {
            @Override
            public void onResponse( @NonNull  Call<ConfigurationResponse> call, @NonNull  Response<ConfigurationResponse> response) {
                // The configuration is stored before the caller is notified, so a caller reading
                // preferences in onResponse sees the new values.
                if(response.code() == 200) {
                    // save the response to shared preference
                    assert response.body() != null;
                    saveConfigurationValue(response.body(), preferences);
                    callback.onResponse(call, response);
                } else if(response.code() == 204) {
                    // response code 204 mean there is no change in the cloud configuration and can send back the cache response
                    LogUtil.w(ConfigurationApiConstants.CONFIGURATION_API_TAG, "no change compared to local cache");
                    saveQueryTimeStamp(preferences);
                    // The caller gets the cached configuration as a successful Response still
                    // marked 204, so it can tell it was not freshly downloaded.
                    Response<ConfigurationResponse> cacheResponse = formResponseFromCache(preferences, 204);
                    callback.onResponse(call, cacheResponse);
                } else {
                    // backup flow
                    Response<ConfigurationResponse> cacheResponse = formResponseFromCache(preferences, 207);
                    callback.onResponse(call, cacheResponse);
                }
            }

            @Override
            public void onFailure(@NonNull final Call<ConfigurationResponse> call, @NonNull Throwable throwable) {
                LogUtil.w(ConfigurationApiConstants.CONFIGURATION_API_TAG, "error when querying configurations from server " + throwable.toString());
                // pass error backwards to trigger onFailure flow
                callback.onFailure(call, throwable);
            }
        });
    }

    // return false if and only if query interval does not reach limit
    private static boolean shouldFetchConfiguration(String lastCallTimeString, ConfigurationApiQueryInterval configurationApiQueryInterval) {
        try {
            // parse the date time string to date and convert it to timestamp
            Date lastCallTime = DateFormat.getDateTimeInstance().parse(lastCallTimeString);
            assert lastCallTime != null;
            Timestamp lastCallTimeStamp = new Timestamp(lastCallTime.getTime());

            // Milliseconds are converted with truncation. For 24 hour and a last query 23 h 59 min
            // ago, toHours gives 23 and 23 >= 24 is false, so there is no request; at 24 h 0 min
            // it gives 24 and a request is made.
            long timeElapse = (new Date()).getTime() - lastCallTimeStamp.getTime();
            long intervalElapse;
            // Lowercasing lets values such as Hour match. A null unit throws here and ends in the
            // catch, which forces a fetch.
            switch (configurationApiQueryInterval.unit().toLowerCase()) {
                case ConfigurationApiConstants.TIME_UNIT_IN_MINUTE:
                    // time difference in minute for timestamp difference
                    intervalElapse = TimeUnit.MILLISECONDS.toMinutes(timeElapse);
                    break;
                case ConfigurationApiConstants.TIME_UNIT_IN_HOUR:
                    // time difference in hour for timestamp difference
                    intervalElapse = TimeUnit.MILLISECONDS.toHours(timeElapse);
                    break;
                case ConfigurationApiConstants.TIME_UNIT_IN_DAY:
                    // time difference in day for timestamp difference
                    intervalElapse = TimeUnit.MILLISECONDS.toDays(timeElapse);
                    break;
                default:
                    // set to infinity so it will always fetch the configuration
                    intervalElapse = Long.MAX_VALUE;
            }
            return intervalElapse >= configurationApiQueryInterval.queryInterval();
        } catch (Exception e) {
            // if any error happen when parsing the timestamp string to timestamp, force fetch configuration from server
            LogUtil.e(ConfigurationApiConstants.CONFIGURATION_API_TAG, e.toString());
            return true;
        }
    }


    static private String convertStreamToString(InputStream is) {
        // The \\A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token and an empty stream yields an empty string. Closing the Scanner also closes
        // the asset stream.
        try (java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    protected static String getDefaultConfigurationString() {
        String jsonString = "";
        Context context = Garvevel.getApplicationContext();
        try {
            jsonString = convertStreamToString(context.getAssets().open("configuration.json"));
        } catch (IOException e) {
            LogUtil.w(ConfigurationApiConstants.CONFIGURATION_API_TAG, "error when loading configuration json file " + e.toString());
        }
        return jsonString;
    }

    private static Response<ConfigurationResponse> formResponseFromCache(SharedPreferences preferences, int statusCode) {
        String lastCachedConfig = preferences.getString(ConfigurationApiConstants.CONFIGURATION_RESPONSE_KEY, getDefaultConfigurationString());
        // Retrofit's Response.success with an explicit code accepts only 2xx codes, which 204 and
        // 207 satisfy.
        return Response.success(statusCode, ConfigurationResponse.fromJson(lastCachedConfig));
    }

    private static void saveQueryTimeStamp(SharedPreferences preferences) {
         // save the query time so later calls can decide if it's time to query the server again
         String timestamp = DateFormat.getDateTimeInstance().format(new Date());
         preferences.edit().putString(ConfigurationApiConstants.LAST_CONFIGURATION_CALL_TIMESTAMP_KEY, timestamp).apply();
    }

    private static void saveConfigurationValue(ConfigurationResponse configuration, SharedPreferences preferences) {
        Gson gson = new Gson();
        saveQueryTimeStamp(preferences);

        // Joins the hex id and hex updatedAt; for example, id 26 and updatedAt 1000 give 1a-3e8.
        String cacheId = Integer.toHexString(configuration.id())+"-"+Long.toHexString(configuration.updatedAt());
        preferences.edit().putString(ConfigurationApiConstants.CONFIGURATION_CACHE_ID_KEY, cacheId).apply();

        // The interval is stored on its own so fetchNBConfiguration can decide on a request
        // without parsing the whole cached response.
        preferences.edit().putString(ConfigurationApiConstants.CONFIGURATION_API_QUERY_INTERVAL_KEY, gson.toJson(configuration.value().interval())).apply();

        preferences.edit().putString(ConfigurationApiConstants.CONFIGURATION_RESPONSE_KEY, gson.toJson(configuration)).apply();

    }

}
