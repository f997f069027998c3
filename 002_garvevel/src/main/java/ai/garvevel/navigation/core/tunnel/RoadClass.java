package ai.garvevel.navigation.core.tunnel;

/** Road classes as StepIntersection.classes() names them. */
public final class RoadClass {
    public static final String HIGHWAY = "highway";
    public static final String MOTORWAY = "motorway";
    public static final String TUNNEL = "tunnel";

    private RoadClass() {
    }
}
