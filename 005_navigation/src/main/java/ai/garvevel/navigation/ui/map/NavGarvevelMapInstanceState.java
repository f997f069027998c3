package ai.garvevel.navigation.ui.map;

import ai.garvevel.navigation.internal.ui.MapInstanceStateCreator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What {@link NavGarvevelMap} keeps across recreation: the camera tracking mode and whether the way
 * name chip was shown.
 */
public class NavGarvevelMapInstanceState implements Parcelable {

    public static final Creator<NavGarvevelMapInstanceState> CREATOR = new MapInstanceStateCreator();

    private final int cameraTrackingMode;
    private final boolean waynameVisible;

    NavGarvevelMapInstanceState(int cameraTrackingMode, boolean waynameVisible) {
        this.cameraTrackingMode = cameraTrackingMode;
        this.waynameVisible = waynameVisible;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public NavGarvevelMapInstanceState(Parcel in) {
        cameraTrackingMode = in.readInt();
        waynameVisible = in.readByte() != 0;
    }

    int getCameraTrackingMode() {
        return cameraTrackingMode;
    }

    boolean isWaynameVisible() {
        return waynameVisible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cameraTrackingMode);
        dest.writeByte((byte) (waynameVisible ? 1 : 0));
    }
}
