package ai.garvevel.navigation.debug.utils;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Turns the curl line of a captured request (CurlGenerator: {@code curl -X METHOD -H "k:v" ...
 * -d "body" URL}) into a JSON description of the request.
 */
public class HttpUtils {

    /**
     * A JSON object string with "method", "url", "headers" (name to value), "params" (query
     * parameters) and, for a body, "body" (as JSON when the body is JSON, else as text). Returns
     * null when the line is not a curl command.
     */
    public static String changeCurlJsonParam(String curl) {
        if (TextUtils.isEmpty(curl) || !curl.trim().startsWith("curl")) {
            return null;
        }
        try {
            List<String> tokens = tokenize(curl.trim());
            JSONObject request = new JSONObject();
            JSONObject headers = new JSONObject();
            String url = null;
            String body = null;
            for (int i = 1; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if ("-X".equals(token) && i + 1 < tokens.size()) {
                    request.put("method", tokens.get(++i));
                } else if ("-H".equals(token) && i + 1 < tokens.size()) {
                    String header = tokens.get(++i);
                    int colon = header.indexOf(':');
                    if (colon > 0) {
                        headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                    }
                } else if ("-d".equals(token) && i + 1 < tokens.size()) {
                    body = tokens.get(++i);
                } else {
                    url = token;
                }
            }
            if (url == null) {
                return null;
            }
            request.put("url", url);
            request.put("headers", headers);
            JSONObject params = new JSONObject();
            Uri uri = Uri.parse(url);
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
            request.put("params", params);
            if (body != null) {
                try {
                    request.put("body", new JSONObject(body));
                } catch (JSONException notJson) {
                    request.put("body", body);
                }
            }
            return request.toString();
        } catch (JSONException e) {
            Timber.e(e, "changeCurlJsonParam");
            return null;
        }
    }

    /**
     * The JSON object in the string, or null when it is empty or not a JSON object.
     */
    public static JSONObject fixRequestJsonString(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Timber.e(e, "fixRequestJsonString");
            return null;
        }
    }

    // Splits on spaces outside double quotes; quotes are dropped, \" inside quotes stays a quote.
    private static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean hasToken = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                current.append('"');
                i++;
            } else if (c == '"') {
                inQuotes = !inQuotes;
                hasToken = true;
            } else if (c == ' ' && !inQuotes) {
                if (hasToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    hasToken = false;
                }
            } else {
                current.append(c);
                hasToken = true;
            }
        }
        if (hasToken) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
