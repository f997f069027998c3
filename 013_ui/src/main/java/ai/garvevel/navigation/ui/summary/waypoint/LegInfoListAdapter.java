/*
 * Lists the route's legs, each with its number, end-point coordinates, remaining duration and
 * either a delete button or a completed label. updateProgress holds the state: route and legs are
 * replaced only when the route geometry differs, while leg index, remaining duration and remaining
 * distance are refreshed on every call. onProgressChanged calls it, then rebinds all rows or just
 * the rows up to the current leg. Delete taps pass the row position to the listener. Until the
 * first update the leg list is empty, so no row is bound before route is set.
 */
package ai.garvevel.navigation.ui.summary.waypoint;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.time.TimeFormatter;
import ai.garvevel.navigation.ui.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LegInfoListAdapter extends RecyclerView.Adapter<LegInfoListAdapter.LegInfpViewHolder> {
    /**
     * Empty until the first update, then the route's own leg list.
     */
    List<RouteLeg> legs = new ArrayList<>();
    private double threshold;
    private int currentLegIndex;
    private double currentLegDuration;
    private double currentLegDistance;
    private DirectionsRoute route;
    private LegOperationListener listener;

    /**
     * With 3 legs and current index 2, position 2 hides its delete button; at current index 1
     * every upcoming leg, position 2 included, keeps it.
     */
    private boolean isLastLeg(int legIndex) {
        //the final leg, while in progress, can't be deleted
        return currentLegIndex == route.legs().size() - 1 && legIndex == currentLegIndex;
    }

    /**
     * True when the current leg's remaining distance is under the threshold, for example 30
     * against 50, which draws it as completed.
     */
    private boolean isCurrentLegBeyondThreshold(int position) {
        return position == currentLegIndex && currentLegDistance < threshold;
    }

    private String formatPoint(Point point) {
        // Writes raw coordinates, latitude first, such as "52.5,13.4".
        return point.latitude() + "," + point.longitude();
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void setListener(LegOperationListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public LegInfpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.instruction_leg_info_item_layout,
                parent, false);
        return new LegInfpViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull LegInfpViewHolder holder, int position) {
        RouteLeg leg = legs.get(position);
        holder.legIndex.setText(String.valueOf(position + 1));
        // The label is the maneuver location of the leg's last step, so each leg needs at least
        // one step.
        String endPointName = formatPoint(leg.steps().get(leg.steps().size() - 1).maneuver().location());
        holder.legName.setText(endPointName);
        double durationRemaining;
        // Only the current leg shows the live remaining duration; other legs show their full
        // planned duration.
        if (position == currentLegIndex) {
            durationRemaining = currentLegDuration;
        } else {
            durationRemaining = leg.duration();
        }
        String distString = TimeFormatter.formatTimeRemaining(holder.itemView.getContext(),
                durationRemaining).toString();
        holder.legDuration.setText(distString);
        // A leg is drawn as done when it comes before the current one or is the current leg within
        // the threshold.
        if (position < currentLegIndex || isCurrentLegBeyondThreshold(position)) {
            //passed
            holder.durationInfo.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.completedLabel.setVisibility(View.VISIBLE);
        } else {
            //in progress and coming section
            holder.durationInfo.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(isLastLeg(position) ? View.GONE : View.VISIBLE);
            holder.completedLabel.setVisibility(View.GONE);
        }
        // Set on every bind, even while the button is hidden; the position captured at bind time
        // is what the listener receives.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemoveLegClicked(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return legs.size();
    }

    public void onProgressChanged(NavProgress navigationProgress, boolean isNewLegSection, boolean isNewStepSection, boolean forceFullUpdate) {
        boolean isNewRoute = updateProgress(navigationProgress);
        if (isNewRoute) {
            notifyDataSetChanged();
        } else if ((isNewLegSection && !isNewStepSection) || forceFullUpdate) {
            // Rebinds rows 0 through the current leg: at leg index 1 this refreshes rows 0 and 1.
            notifyItemRangeChanged(0, navigationProgress.currentLegIndex + 1);
        }
    }

    public boolean updateProgress(NavProgress navigationProgress) {
        boolean isNewRoute = hasRouteChanged(navigationProgress);
        if (isNewRoute) {
            route = navigationProgress.route;
            legs = route.legs();
        }
        currentLegIndex = navigationProgress.currentLegIndex;
        currentLegDuration = navigationProgress.currentLegProgress.durationRemaining;
        currentLegDistance = navigationProgress.currentLegProgress.distanceRemaining;
        return isNewRoute;
    }

    /**
     * A new route is assumed when none is held yet, progress is null, or the geometry is missing
     * or differs; a reroute with new geometry reloads every row, while the same geometry updates
     * only the progress fields.
     */
    public boolean hasRouteChanged(NavProgress progress) {
        return route == null || progress == null || progress.route.geometry() == null
                || !progress.route.geometry().equals(route.geometry());
    }

    /**
     * Caches one leg row's views, looked up once when the holder is created.
     */
    class LegInfpViewHolder extends RecyclerView.ViewHolder {
        TextView legIndex;
        TextView legName;
        TextView legDuration;
        ImageView deleteButton;
        LinearLayout durationInfo;
        TextView completedLabel;

        LegInfpViewHolder(View view) {
            super(view);
            legIndex = view.findViewById(R.id.leg_index);
            legName = view.findViewById(R.id.leg_name);
            legDuration = view.findViewById(R.id.leg_duration);
            deleteButton = view.findViewById(R.id.delete_leg);
            completedLabel = view.findViewById(R.id.leg_completed);
            durationInfo = view.findViewById(R.id.leg_duration_info_content);
        }
    }
}
