/*
 * Carries three pieces of navigation-screen state, the summary and recenter visibility values and
 * whether the way name shows, through an Android Parcel, so they can be saved and restored with
 * the view.
 */
package ai.garvevel.navigation.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class NavigationViewInstanceState implements Parcelable {

    private final int summaryVisibility;
    private final int recenterVisibility;
    private final boolean wayNameVisible;

    public static final Creator<NavigationViewInstanceState> CREATOR = new Creator<NavigationViewInstanceState>() {
        @Override
        public NavigationViewInstanceState createFromParcel(Parcel in) {
            return new NavigationViewInstanceState(in);
        }

        @Override
        public NavigationViewInstanceState[] newArray(int size) {
            return new NavigationViewInstanceState[size];
        }
    };

    NavigationViewInstanceState(int summaryVisibility, int recenterVisibility, boolean wayNameVisible) {
        this.summaryVisibility = summaryVisibility;
        this.recenterVisibility = recenterVisibility;
        this.wayNameVisible = wayNameVisible;
    }

    /**
     * Fields must be read in the order writeToParcel writes them: two ints, then one byte.
     */
    private NavigationViewInstanceState(Parcel in) {
        summaryVisibility = in.readInt();
        recenterVisibility = in.readInt();
        wayNameVisible = in.readByte() != 0;
    }

    int getSummaryVisibility() {
        return summaryVisibility;
    }

    int getRecenterVisibility() {
        return recenterVisibility;
    }

    boolean isWayNameVisible() {
        return wayNameVisible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(summaryVisibility);
        dest.writeInt(recenterVisibility);
        // The boolean is written as byte 1 or 0, and the reading constructor treats any non-zero
        // byte as true.
        dest.writeByte((byte) (wayNameVisible ? 1 : 0));
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Visibility {
    }
}
