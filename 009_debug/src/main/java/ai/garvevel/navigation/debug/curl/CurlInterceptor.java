/*
 * Logs each outgoing request as a curl command through the supplied logger, then passes the
 * request on unchanged.
 */
package ai.garvevel.navigation.debug.curl;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CurlInterceptor implements Interceptor {

    private CurlLogger logger;

    private String flag;

    public CurlInterceptor(String flag, CurlLogger logger) {
        this.logger = logger;
        this.flag = flag;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        final Request request = chain.request();
        // With no logger the request simply proceeds; a request whose URL lacks the flag is still
        // logged, as an empty string.
        if (logger != null) {
            logger.log(CurlGenerator.generate(request, this.flag));
        }
        return chain.proceed(request);
    }
}
