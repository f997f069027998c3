/*
 * An OkHttp interceptor that rewrites every request to accept only gzip encoding, replacing any
 * Accept-Encoding value the caller set.
 */
package ai.garvevel.navigation.internal.core;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class GzipAcceptInterceptor implements Interceptor {
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();
    Request.Builder newRequest = request.newBuilder();
    if (request.header("Accept-Encoding") != null) {
      newRequest.removeHeader("Accept-Encoding");
    }

    newRequest.header("Accept-Encoding", "gzip");
    return chain.proceed(newRequest.build());
  }
}
