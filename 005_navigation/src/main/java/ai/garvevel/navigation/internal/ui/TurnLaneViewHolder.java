/*
 * RecyclerView holder that looks up a row's turn-lane view and divider once, when the holder is
 * created, so that binding code can reuse them.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.instruction.turnlane.TurnLaneView;

import android.view.View;

public final class TurnLaneViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
   public final TurnLaneView turnLaneView;
    public final View divider;

    public TurnLaneViewHolder(View view) {
        super(view);
        // Either field is null if the inflated row lacks that id.
        this.turnLaneView = view.findViewById(R.id.turnLaneView);
        this.divider = view.findViewById(R.id.turnLanes_divider);
    }
}
