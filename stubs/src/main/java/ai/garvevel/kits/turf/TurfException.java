// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.turf;

public class TurfException extends RuntimeException {
    public TurfException(String message) {
        super(message);
    }
}
