/*
 * Caches the views of one instruction section row so InstructionSectionListAdapter can set text,
 * visibility and listeners without looking them up on each bind. The fields are package-private
 * and written once in the constructor. Each field's type must match its view in
 * instruction_section_list_item_layout, or the assignment fails at runtime. The nested
 * instructionsList gets a fresh adapter and layout manager from the section adapter every time the
 * row is bound.
 */
package ai.garvevel.navigation.ui.summary.section;

import ai.garvevel.navigation.ui.R;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class InstructionSectionViewHolder extends RecyclerView.ViewHolder {
    LinearLayout nameContent;
    TextView sectionName;
    TextView waypointIndex;
    ImageView completeCheck;
    ImageView arrowDown;
    RecyclerView instructionsList;
    TextView destinationIndex;
    TextView destinationName;
    View arrivedContent;
    TextView arrivedButton;
    FrameLayout contentLayout;

    InstructionSectionViewHolder(View view) {
        super(view);
        contentLayout = view.findViewById(R.id.instruction_section_content);
        nameContent = view.findViewById(R.id.instruction_section_name_content);
        sectionName = view.findViewById(R.id.instruction_section_name);
        waypointIndex = view.findViewById(R.id.instruction_waypoint_index);
        instructionsList = view.findViewById(R.id.rvInstructions);
        completeCheck = view.findViewById(R.id.section_complete_check);
        arrowDown = view.findViewById(R.id.section_arrow_down);
        arrivedContent = view.findViewById(R.id.destination_arrived_content);
        destinationIndex = view.findViewById(R.id.waypoint_destination_index);
        destinationName = view.findViewById(R.id.waypoint_destination_name);
        arrivedButton = view.findViewById(R.id.destination_arrived_btn);
    }
}
