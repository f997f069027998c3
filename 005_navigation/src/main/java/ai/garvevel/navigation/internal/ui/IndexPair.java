/*
 * Parcelable pair of ints plus an enabled flag; the public constructor always sets the flag false,
 * so only a parcel can restore true.
 */
package ai.garvevel.navigation.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class IndexPair implements Parcelable {
    public final int first;
    public final int second;
    public final boolean enabled;
    public static final Creator<IndexPair> CREATOR = new IndexPairCreator();

    public IndexPair(int first, int second) {
        this.first = first;
        this.second = second;
        this.enabled = false;
    }

    public IndexPair(Parcel parcel) {
        this.first = parcel.readInt();
        this.second = parcel.readInt();
        // Fields are read in the order writeToParcel writes them: first, second, then one byte for
        // enabled.
        this.enabled = parcel.readByte() != 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(first);
        parcel.writeInt(second);
        parcel.writeByte((byte) (enabled ? 1 : 0));
    }
}
