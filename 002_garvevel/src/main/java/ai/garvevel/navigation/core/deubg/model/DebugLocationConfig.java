/*
 * Holds one snapshot of the debug location settings: three integer update values and three flags.
 * DebugTools fills it from stored preferences, using 500, 500 and 0 as the integer defaults.
 */
package ai.garvevel.navigation.core.deubg.model;

public class DebugLocationConfig {
    /**
     * Fields are public and also have setters, so callers may change a snapshot directly; nothing
     * in this class writes changes back to preferences.
     */
    public int interval;
    public int fastInterval;
    public int displacement;
    public boolean debugModel;
    public boolean showRawLocation;

    public boolean recordNavigation;

    /**
     * showRawLocation is not taken here and stays false until setShowRawLocation is called.
     */
    public DebugLocationConfig(boolean debugModel, int interval, int fastInterval, int displacement, boolean recordNavigation) {
        this.interval = interval;
        this.fastInterval = fastInterval;
        this.displacement = displacement;
        this.debugModel = debugModel;
        this.recordNavigation = recordNavigation;
    }

    public final void setShowRawLocation(boolean showRawLocation) {
        this.showRawLocation = showRawLocation;
    }

    public final boolean isShowRawLocation() {
        return showRawLocation;
    }

    public final int getInterVal() {
        return interval;
    }

    public final void setInterVal(int interVal) {
        this.interval = interVal;
    }

    public final int getFastInterval() {
        return fastInterval;
    }

    public final void setFastInterval(int fastInterval) {
        this.fastInterval = fastInterval;
    }

    public final int getDisplacement() {
        return displacement;
    }

    public final void setDisplacement(int displacement) {
        this.displacement = displacement;
    }

    public final void setDebugModel(boolean debugModel) {
        this.debugModel = debugModel;
    }

    public final boolean isDebugModel() {
        return this.debugModel;
    }

    public final boolean isRecordNavigation() {
        return recordNavigation;
    }

    public final void setRecordNavigation(boolean recordNavigation) {
        this.recordNavigation = recordNavigation;
    }
}
