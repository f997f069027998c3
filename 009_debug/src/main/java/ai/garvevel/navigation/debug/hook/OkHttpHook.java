/*
 * Sets 30-second call, connect, read and write timeouts on an OkHttp client builder and adds a
 * network interceptor. Any non-empty curl text from the interceptor is stored in
 * NavDataManager.lastCurl. It has to run before the builder is built.
 */
package ai.garvevel.navigation.debug.hook;

import ai.garvevel.navigation.debug.curl.CurlInterceptor;
import ai.garvevel.navigation.debug.curl.CurlLogger;
import ai.garvevel.navigation.debug.data.NavDataManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpHook {

    public static void hookOkHttp(OkHttpClient.Builder httpClient) {
        httpClient.callTimeout(30, TimeUnit.SECONDS);
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(30, TimeUnit.SECONDS);
        httpClient.writeTimeout(30, TimeUnit.SECONDS);
        CurlInterceptor curlInterceptor = new CurlInterceptor("navigation/json", new CurlLogger() {
            @Override
            public void log(String curl) {
                // Other requests give "" and keep the capture, so the latest route request is kept.
                if (!curl.isEmpty()) NavDataManager.lastCurl = curl;
            }
        });
        httpClient.addNetworkInterceptor(curlInterceptor);
    }
}
