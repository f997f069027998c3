/*
 * Rebuilds IndexPair objects and typed arrays from parcels for IndexPair.CREATOR.
 */
package ai.garvevel.navigation.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class IndexPairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new IndexPair(parcel);
    }
    @Override
    public final Object[] newArray(int size) {
        return new IndexPair[size];
    }
}
