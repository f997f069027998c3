/*
 * Caches the child views of one leg row so a RecyclerView adapter can bind the leg's index, name,
 * duration, completion and delete controls without looking them up again.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class LegViewHolder extends RecyclerView.ViewHolder {

    public final TextView legIndexView;
    public final TextView legNameView;
    public final TextView legDurationView;
    public final ImageView deleteLegView;
    public final TextView legCompletedView;
    public final LinearLayout legDurationInfoView;

    public LegViewHolder(@NonNull View itemView) {
        super(itemView);
        // Each view is looked up once here by its resource id; a layout without one of these ids
        // leaves that field null, since findViewById returns null for a missing id.
        this.legIndexView = itemView.findViewById(R.id.leg_index);
        this.legNameView = this.itemView.findViewById(R.id.leg_name);
        this.legDurationView = this.itemView.findViewById(R.id.leg_duration);
        this.deleteLegView = this.itemView.findViewById(R.id.delete_leg);
        this.legCompletedView = this.itemView.findViewById(R.id.leg_completed);
        this.legDurationInfoView = this.itemView.findViewById(R.id.leg_duration_info_content);
    }
}
