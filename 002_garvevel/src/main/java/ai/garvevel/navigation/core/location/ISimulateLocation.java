package ai.garvevel.navigation.core.location;

/**
 * Marks a location engine whose fixes are simulated rather than measured.
 */
public interface ISimulateLocation {
}
