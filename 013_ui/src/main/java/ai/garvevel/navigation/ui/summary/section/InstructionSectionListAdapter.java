/*
 * Shows one row per route section taken from the presenter, each with a header (number or check
 * mark, title), a nested list of that section's instructions and an "arrived" block whose button
 * reports a manual arrival to the leg listener. The presenter is the shared state: it supplies the
 * sections, the current leg index and the remaining distance, and each nested
 * InstructionListAdapter reads from it with its section position. Progress goes through
 * onProgressChanged, which updates the presenter and then either rebinds every row or only rows up
 * to the current leg. A current, non-final leg whose remaining distance is below the threshold is
 * "pending" and drawn as passed until the arrived button is used.
 */
package ai.garvevel.navigation.ui.summary.section;

import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.core.utils.RouteUtils;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.summary.list.InstructionListAdapter;
import ai.garvevel.navigation.ui.summary.list.InstructionListPresenter;
import ai.garvevel.navigation.ui.summary.waypoint.LegOperationListener;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class InstructionSectionListAdapter extends RecyclerView.Adapter<InstructionSectionViewHolder> {
    /**
     * Package-visible and shared with every nested InstructionListAdapter created in
     * bindNestedList.
     */
    InstructionListPresenter presenter;
    /**
     * Compared against presenter.getCurrentLegDistanceRemaining(); with the default of 0 a leg is
     * pending only if that distance is negative.
     */
    private double remainingDistanceThreshold;
    LegOperationListener legListener;


    public InstructionSectionListAdapter(RouteUtils routeUtils, DistanceFormatter distance) {
        presenter = new InstructionListPresenter(routeUtils, distance);
    }

    private void bindNestedList(@NonNull InstructionSectionViewHolder holder, int position) {
        //nest recyclerview
        InstructionListAdapter adapter = new InstructionListAdapter(presenter, position);
        holder.instructionsList.setAdapter(adapter);
        holder.instructionsList.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.instructionsList.setNestedScrollingEnabled(false);
        ((DefaultItemAnimator) holder.instructionsList.getItemAnimator()).setSupportsChangeAnimations(false);
        //show current instructions only
        if (position == presenter.getCurrentLegIndex() && !isCurrentLegPending(position)) {
            holder.instructionsList.setVisibility(View.VISIBLE);
            // The last section has no arrival block, matching bindDestination, which fills it only
            // for earlier positions.
            holder.arrivedContent.setVisibility(position == getItemCount() - 1 ?
                    View.GONE : View.VISIBLE);
        } else {
            holder.instructionsList.setVisibility(View.GONE);
            holder.arrivedContent.setVisibility(View.GONE);
        }

    }

    private void bindSection(@NonNull InstructionSectionViewHolder sectionHolder, int position, InstructionSectionModel sectionModel) {
        sectionHolder.contentLayout.setVisibility(View.VISIBLE);
        sectionHolder.waypointIndex.setText(String.valueOf(position + 1));
        sectionHolder.sectionName.setText(sectionModel.getTitle());
        // Passed means before the current leg or the current leg while pending, so a pending leg
        // gets the check mark in place of its number.
        if (position < presenter.getCurrentLegIndex() || isCurrentLegPending(position)) {
            //passed
            sectionHolder.completeCheck.setVisibility(View.VISIBLE);
            sectionHolder.waypointIndex.setVisibility(View.GONE);
            sectionHolder.arrowDown.setVisibility(View.GONE);
        } else {
            //in progress and coming section
            sectionHolder.completeCheck.setVisibility(View.GONE);
            sectionHolder.waypointIndex.setVisibility(View.VISIBLE);
            sectionHolder.arrowDown.setVisibility(View.VISIBLE);
        }

        bindDestination(sectionHolder, position, sectionModel);

        // A disabled view does not run its click listener, so tapping to expand works only on
        // sections after the current leg.
        sectionHolder.nameContent.setEnabled(position > presenter.getCurrentLegIndex());
        sectionHolder.nameContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the nested list; the arrival block follows it except on the last
                // section, which never shows one.
                boolean isVisible = sectionHolder.instructionsList.getVisibility() == View.VISIBLE;
                sectionHolder.instructionsList.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                if (position != getItemCount() - 1) {
                    sectionHolder.arrivedContent.setVisibility(sectionHolder.instructionsList.getVisibility());
                } else {
                    sectionHolder.arrivedContent.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindDestination(InstructionSectionViewHolder holder, int position, InstructionSectionModel bannerListModel) {
        // the last item has no destination arrival content
        if (position != getItemCount() - 1) {
            holder.destinationIndex.setText(String.valueOf(position + 1));
            holder.destinationName.setText(bannerListModel.getTitle());
            // The captured position is the section index reported as the leg reached; the tap is
            // ignored when no listener is set.
            holder.arrivedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (legListener != null) {
                        legListener.onManuallyArriveLegClicked(position);
                    }
                }
            });
        }
    }

    /**
     * With 3 legs, current index 1, 30 remaining and threshold 50, position 1 is pending; at
     * current index 2 (the last leg) it never is.
     */
    private boolean isCurrentLegPending(int position) {
        //Current leg is pending when user arrived to waypoint by location but not manually by clicking arrived button.
        //So when distance to waypoint is under the threshold and not the last leg, we need to display it as it was not arrived.
        return presenter.getCurrentLegIndex() != presenter.getRoute().legs().size() - 1
                && position == presenter.getCurrentLegIndex()
                && presenter.getCurrentLegDistanceRemaining() < remainingDistanceThreshold;
    }

    public void setRemainingDistanceThreshold(double remainingDistanceThreshold) {
        this.remainingDistanceThreshold = remainingDistanceThreshold;
    }

    public void setLegListener(LegOperationListener listener) {
        this.legListener = listener;
    }

    @NonNull
    @Override
    public InstructionSectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.instruction_section_list_item_layout,
                parent, false);
        return new InstructionSectionViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull InstructionSectionViewHolder holder, int position) {
        InstructionSectionModel sectionModel = presenter.sections.get(position);
        // With fewer than two sections the header is hidden and only the nested instruction list
        // is shown.
        if (getItemCount() < 2) {
            holder.contentLayout.setVisibility(View.GONE);
        } else {
            bindSection(holder, position, sectionModel);
        }
        bindNestedList(holder, position);
    }

    @Override
    public int getItemCount() {
        return presenter.getSectionCount();
    }


    @Override
    public void onViewDetachedFromWindow(@NonNull InstructionSectionViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any view animation still running on the row as it leaves the window, so it does
        // not carry over when the holder is reused.
        holder.itemView.clearAnimation();
    }

    public void onProgressChanged(NavProgress progress, boolean isNewLegSection, boolean isNewStepSection, boolean forceFullUpdate) {
        // Both presenter calls run on every update, so the presenter stays current even when no
        // row is notified.
        boolean isNewRoute = presenter.updateRoute(progress);
        boolean isAfterLegChange = presenter.checkLegChanged(progress);
        if (isNewRoute) {
            notifyDataSetChanged();
        } else if (((isAfterLegChange && isNewLegSection && !isNewStepSection) || forceFullUpdate)
                && progress.currentLegIndex + 1 <= getItemCount()) {
            // Rebinds rows 0 through the current leg: at leg index 2 this refreshes rows 0, 1 and
            // 2, and the guard keeps that range within the item count.
            notifyItemRangeChanged(0, progress.currentLegIndex + 1);
        }
    }

    public void setDistanceFormatter(DistanceFormatter distanceFormatter) {
        // Nothing is notified here, so the new formatter shows only as rows are next bound.
        presenter.setDistanceFormatter(distanceFormatter);
    }
}
