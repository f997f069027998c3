/*
 * Rebuilds NavGarvevelMapInstanceState objects from a Parcel by passing the parcel to the state's
 * parcel constructor, and makes typed arrays for the Parcelable framework.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.map.NavGarvevelMapInstanceState;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable CREATOR for {@link NavGarvevelMapInstanceState}.
 */
public final class MapInstanceStateCreator implements Parcelable.Creator<NavGarvevelMapInstanceState> {

  @Override
  public final NavGarvevelMapInstanceState createFromParcel(Parcel parcel) {
    return new NavGarvevelMapInstanceState(parcel);
  }

  @Override
  public final NavGarvevelMapInstanceState[] newArray(int i) {
    // Returns an array of the requested length whose slots are all null.
    return new NavGarvevelMapInstanceState[i];
  }
}
