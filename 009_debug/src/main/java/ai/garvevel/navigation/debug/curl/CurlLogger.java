/*
 * Receives each curl command string from CurlInterceptor, which may be empty.
 */
package ai.garvevel.navigation.debug.curl;

public interface CurlLogger {
    void log(String info);
}
