/*
 * Holds the views of one instruction section row so that binding code can reach them through
 * fields. The constructor looks up each view once by id from the row's layout, so later binds do
 * not search the view tree again. Each field is whatever findViewById returns, and that is null
 * when the inflated layout has no view with that id.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.R;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Views are found only here, once per inflated row, and the same holder is reused when the row is
 * rebound.
 */
public final class InstructionSectionViewHolder extends RecyclerView.ViewHolder {

    public final FrameLayout contentFrame;
    public final LinearLayout nameContainer;
    public final TextView waypointIndexView;
    public final TextView nameView;
    public final ImageView completeCheck;
    public final ImageView arrowDown;
    public final TextView destinationIndexView;
    public final TextView destinationNameView;
    public final TextView arrivedButton;

    public InstructionSectionViewHolder(View itemView) {
        super(itemView);
        contentFrame = itemView.findViewById(R.id.instruction_section_content);
        nameContainer = itemView.findViewById(R.id.instruction_section_name_content);
        nameView = itemView.findViewById(R.id.instruction_section_name);
        waypointIndexView = itemView.findViewById(R.id.instruction_waypoint_index);
        completeCheck = itemView.findViewById(R.id.section_complete_check);
        arrowDown = itemView.findViewById(R.id.section_arrow_down);
        itemView.findViewById(R.id.destination_arrived_content);
        destinationIndexView = itemView.findViewById(R.id.waypoint_destination_index);
        destinationNameView = itemView.findViewById(R.id.waypoint_destination_name);
        arrivedButton = itemView.findViewById(R.id.destination_arrived_btn);
    }
}
