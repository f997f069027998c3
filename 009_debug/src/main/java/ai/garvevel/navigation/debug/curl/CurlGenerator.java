/*
 * Turns an OkHttp request into a one-line curl command string. It returns an empty string when the
 * request is null or its URL does not contain the given flag text. generate joins the parts in a
 * fixed order: the method, then the headers, then a body for POST only, then the URL, each built
 * by its own helper.
 */
package ai.garvevel.navigation.debug.curl;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

public class CurlGenerator {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The flag is a plain substring test on the full URL. For a GET with the single header Accept:
     * x, the result is curl -X GET, then -H "Accept:x", then the URL.
     */
    public static String generate(final Request request, String flag) {
        if (null == request) {
            return "";
        }

        if (request.url() == null || request.url().url() == null || !request.url().url().toString().contains(flag)) {
            return "";
        }

        final String heads = generateHeads(request.headers());
        final String url = generateUrl(request.url());

        String bodyData = "";
        if ("POST".equalsIgnoreCase(request.method())) {
            bodyData = generateData(request.body());
        }

        return "curl -X " + request.method() + " " + heads + bodyData + url;
    }

    private static String generateHeads(final Headers headers) {
        if (headers == null || headers.size() <= 0) {
            return "";
        }
        final StringBuilder result = new StringBuilder();
        for (int i = 0, size = headers.size(); i < size; i++) {
            // Each header becomes -H "name:value" surrounded by spaces, with no space after the
            // colon.
            result.append(" -H \"").append(headers.name(i)).append(":").append(headers.value(i)).append("\" ");
        }

        return result.toString();
    }


    private static String generateUrl(final HttpUrl url) {
        return url.url().toString();
    }


    private static String generateData(final RequestBody requestBody) {
        if (null == requestBody) {
            return "";
        }

        String reqBody = null;
        final Buffer buffer = new Buffer();
        try {
            // Writes the body into a fresh buffer so it can be read as text; the charset comes
            // from the content type, falling back to UTF-8 when the type names none.
            requestBody.writeTo(buffer);
            Charset charset = UTF8;
            final MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }

            if (null != charset) {
                reqBody = buffer.readString(charset);
            }
        } catch (final IOException e) {
            // A failure while writing the body is rethrown unchecked, so it propagates out of
            // generate and out of the interceptor call.
            throw new RuntimeException(e);
        }

        // A body that reads as empty adds nothing, so the command then has no -d part.
        if (null == reqBody || reqBody.isEmpty()) {
            return "";
        }
        return "-d \"" + reqBody + "\" ";
    }

}
