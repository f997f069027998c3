/*
 * Binds one step row of a list: looks up its text views, maneuver view and instruction layout by
 * id, then applies theme colors once when the holder is created. Each color comes from
 * NavigationColors with a theme attribute and a string name; the background color uses the row's
 * context, while the text and maneuver colors use the primary text view's context.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.instruction.maneuver.ManeuverView;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class StepViewHolder extends RecyclerView.ViewHolder {

    public final TextView primaryText;
    public final TextView secondaryText;
    public final TextView distanceText;
    public final ManeuverView maneuverView;

    public final View instructionLayout;

    public StepViewHolder(View itemView) {
        super(itemView);
        // Every id must exist in the row layout; a missing view stays null and the color setup
        // below would then throw.
        maneuverView = itemView.findViewById(R.id.maneuverView);
        distanceText = itemView.findViewById(R.id.stepDistanceText);
        primaryText = itemView.findViewById(R.id.stepPrimaryText);
        secondaryText = itemView.findViewById(R.id.stepSecondaryText);
        instructionLayout = itemView.findViewById(R.id.instructionLayoutText);

        Context context = itemView.getContext();
        int bgColor = NavigationColors.loadColor(context, R.attr.navViewListBackground, "navigation_view_list_background");
        NavigationColors.tintBackground(itemView, bgColor);

        Context textContext = primaryText.getContext();
        int primary = NavigationColors.loadColor(textContext, R.attr.navViewListPrimary, "navigation_view_list_primary");
        int secondary = NavigationColors.loadColor(textContext, R.attr.navViewListSecondary, "navigation_view_list_secondary");
        int mainPrimary = NavigationColors.loadColor(textContext, R.attr.navViewListManeuverPrimary, "navigation_view_list_maneuver_primary");
        int mainSecondary = NavigationColors.loadColor(textContext, R.attr.navViewListManeuverSecondary, "navigation_view_list_maneuver_secondary_color");

        primaryText.setTextColor(primary);
        // Distance and secondary text share the secondary color.
        distanceText.setTextColor(secondary);
        secondaryText.setTextColor(secondary);

        // The maneuver view takes its two colors through public fields rather than a setter.
        maneuverView.primaryColor = mainPrimary;
        maneuverView.secondaryColor = mainSecondary;
    }
}
