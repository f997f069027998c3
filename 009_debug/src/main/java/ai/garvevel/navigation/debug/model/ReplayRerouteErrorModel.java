/*
 * Replay event carrying a reroute error message as plain text, tagged TYPE_REROUTE_ERROR.
 */
package ai.garvevel.navigation.debug.model;

public class ReplayRerouteErrorModel extends BaseEvent {
    private String error;

    public ReplayRerouteErrorModel(String error) {
        this.error = error;
        setType(EventType.TYPE_REROUTE_ERROR);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
