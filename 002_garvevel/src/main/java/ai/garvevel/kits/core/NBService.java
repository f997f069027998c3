/*
 * Base of the SDK's HTTP services. A subclass names its Retrofit interface in the constructor and
 * supplies the base URL and the call to make. The Retrofit service is built once, on first use,
 * with a Gson converter from getGsonBuilder() and delivers enqueued results on the main thread, as
 * Retrofit does on Android. In debug mode (the debug data manager initialized) its OkHttp client
 * keeps the last route request as curl for the debug report. The call is built once, on first use,
 * by initializeCall(). T is the response body type, S the Retrofit interface.
 */
package ai.garvevel.kits.core;

import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.hook.OkHttpHook;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;

public abstract class NBService<T, S> {
    private final Class<S> serviceType;
    private S service;
    private Call<T> call;

    public NBService(Class<S> serviceType) {
        this.serviceType = serviceType;
    }

    protected abstract String baseUrl();

    protected abstract Call<T> initializeCall();

    /**
     * Subclasses add their type adapters to the builder returned here.
     */
    protected GsonBuilder getGsonBuilder() {
        return new GsonBuilder();
    }

    protected synchronized S getService() {
        if (service == null) {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            if (NavDataManager.application != null) {
                OkHttpHook.hookOkHttp(client);
            }
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl())
                    .client(client.build())
                    .addConverterFactory(new GsonConverterFactory(getGsonBuilder().create()))
                    // Retrofit picks the main thread itself only when it recognises the VM as
                    // Android's, so the executor is named here.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            service = retrofit.create(serviceType);
        }
        return service;
    }

    public synchronized Call<T> getCall() {
        if (call == null) {
            call = initializeCall();
        }
        return call;
    }

    public void enqueueCall(Callback<T> callback) {
        getCall().enqueue(callback);
    }

    /**
     * Cancels the call if one was made; a service that never made its call has nothing to cancel.
     */
    public synchronized void cancelCall() {
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Reads response bodies as JSON with the given Gson. Request bodies are okhttp RequestBody
     * values, which Retrofit sends as they are.
     */
    private static final class GsonConverterFactory extends Converter.Factory {
        private final Gson gson;

        GsonConverterFactory(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return body -> {
                try {
                    return adapter.read(gson.newJsonReader(body.charStream()));
                } finally {
                    body.close();
                }
            };
        }
    }
}
