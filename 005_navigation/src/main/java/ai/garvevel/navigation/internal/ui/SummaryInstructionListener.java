package ai.garvevel.navigation.internal.ui;

/**
 * Marks the instruction list's waypoint actions as handled by the summary controller, which the
 * list reaches through {@link #summary}.
 */
public final class SummaryInstructionListener implements NavigationMarker {
    public final SummaryStateController summary;

    public SummaryInstructionListener(SummaryStateController summary) {
        this.summary = summary;
    }
}
