// Stand-in for the map SDK's style source (outside SDK, a renderer that can't be had here).
package ai.garvevel.maps.style.sources;

public abstract class Source {
    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
