/*
 * Parcels a map from string keys to lists of Location. Its only constructor reads from a Parcel,
 * so instances come from CREATOR. readMap fills the field's ready-made map using this class's
 * class loader, and writeToParcel writes it back with writeMap.
 */
package ai.garvevel.navigation.debug.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;

public class NavLocationData implements Parcelable {
    /**
     * Initialized at declaration so that readMap has a map to add entries into.
     */
    HashMap<String, List<Location>> data = new HashMap<>();

    protected NavLocationData(Parcel in) {
        in.readMap(data, (getClass().getClassLoader()));
    }


    public static final Creator<NavLocationData> CREATOR = new Creator<NavLocationData>() {
        @Override
        public NavLocationData createFromParcel(Parcel in) {
            return new NavLocationData(in);
        }

        @Override
        public NavLocationData[] newArray(int size) {
            return new NavLocationData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(data);
    }
}
