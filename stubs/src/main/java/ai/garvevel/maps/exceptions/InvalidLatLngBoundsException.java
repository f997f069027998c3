// Stand-in for the map SDK's bounds exception (outside SDK, not available here).
package ai.garvevel.maps.exceptions;

public class InvalidLatLngBoundsException extends RuntimeException {
    public InvalidLatLngBoundsException(int latLngsListSize) {
        super("Cannot create a LatLngBounds from " + latLngsListSize + " items");
    }
}
