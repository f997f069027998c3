/*
 * Carries a list of record names between Android components as a Parcelable, writing and reading
 * it as a string list.
 */
package ai.garvevel.navigation.debug.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NavListData implements Parcelable {
    private List<String> navList;

    public NavListData(List<String> navList) {
        this.navList = navList;
    }

    protected NavListData(Parcel in) {
        // Reads the list back in the same form writeToParcel wrote it, so a null list written out
        // comes back as null.
        navList = in.createStringArrayList();
    }

    public static final Creator<NavListData> CREATOR = new Creator<NavListData>() {
        @Override
        public NavListData createFromParcel(Parcel in) {
            return new NavListData(in);
        }

        @Override
        public NavListData[] newArray(int size) {
            return new NavListData[size];
        }
    };

    /**
     * A null list yields a new empty list on each call; that list is not stored back, so edits to
     * it are not kept.
     */
    public List<String> getNavList() {
        return navList == null ? new ArrayList<>() : navList;
    }

    public void setNavList(List<String> navList) {
        this.navList = navList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.navList);
    }
}
