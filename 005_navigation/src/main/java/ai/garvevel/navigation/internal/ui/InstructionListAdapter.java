/*
 * Drives a RecyclerView of route instructions grouped by leg. flattenItems turns the
 * InstructionStep sections in routeState.alerts into BannerStep rows. Each row's view type picks
 * both the layout in onCreateViewHolder and the branch in onBindViewHolder. Live fields such as
 * currentLegIndex, remainingDuration, legDistanceRemaining and routeState.stepDistanceRemaining
 * are read at bind time, so rows reflect new values only after a rebind. Header taps toggle
 * expansion and rebuild items. Leg controls go through instructionHolder to collapse the summary
 * sheet and remove a leg, either at once or after a confirmation dialog.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.navigation.core.routefetcher.DrivingSideUtils;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.core.utils.RouteUtils;
import ai.garvevel.navigation.core.utils.time.TimeFormatter;
import ai.garvevel.navigation.ui.R;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

/**
 * Adapter over a flat list of BannerStep rows. viewType is the view type: 0 is a section header,
 * 1 is an instruction, and any other value is a leg info row.
 */
public final class InstructionListAdapter extends RecyclerView.Adapter {
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_STEP = 1;

    /**
     * While null, both removal handlers do nothing; when set, it is cast to
     * SummaryInstructionListener, so any other NavigationMarker type throws ClassCastException.
     */
    public NavigationMarker instructionHolder;
    /**
     * onSectionToggled replaces this list wholesale; a replacement made elsewhere needs a notify
     * call before the RecyclerView sees it.
     */
    public ArrayList<BannerStep> items = new ArrayList<>();
    public final RouteProgressState routeState;
    /**
     * Read only by flattenItems, so a change shows only after items is rebuilt.
     */
    public boolean showAllLegs;
    /**
     * Compared with each row's legIndex to pick the live distance, the live duration and the
     * completed state.
     */
    public int currentLegIndex;
    /**
     * Threshold for finishing a leg: the current leg counts as done once its remaining distance
     * drops below this value, in both the header and the leg info row.
     */
    public double lastLegDistance;
    /**
     * Shown for the current leg in place of that leg's stored duration.
     */
    public double remainingDuration;
    /**
     * Compared with lastLegDistance only in bindLegInfo; headers use
     * routeState.legDistanceRemaining instead.
     */
    public double legDistanceRemaining;


    /**
     * The header, toggle and step-binding code read route, legIndex, alerts, stepDistanceRemaining
     * and distanceFormatter from this RouteProgressState.
     */
    public InstructionListAdapter(RouteUtils routeUtils, DistanceFormatter distanceFormatter) {
        this.routeState = new RouteProgressState(routeUtils, distanceFormatter);
    }

    @Override
    public final int getItemViewType(int position) {
        // The view type is taken straight from viewType, so its values must match the branches in
        // onCreateViewHolder.
        return items.get(position).viewType;
    }

    /**
     * Any view type other than 0 or 1 inflates the leg info layout, not only one dedicated leg
     * value.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == VIEW_TYPE_SECTION) {
            View sectionView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.instruction_section_list_item_layout, parent, false);
            viewHolder = new InstructionSectionViewHolder(sectionView);
        } else if (viewType == VIEW_TYPE_STEP) {
            View stepView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.instruction_viewholder_layout, parent, false);
            viewHolder = new StepViewHolder(stepView);
        } else {
            View legView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.instruction_leg_info_item_layout, parent, false);
            viewHolder = new LegViewHolder(legView);
        }
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An out-of-range position returns without binding, so the holder keeps whatever it showed
        // before.
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (items == null || items.isEmpty())
            return;
        BannerStep bannerStep = items.get(position);
        if (bannerStep == null)
            return;
        int type = bannerStep.viewType;
        if (type == VIEW_TYPE_SECTION) {
            InstructionSectionViewHolder viewHolder = (InstructionSectionViewHolder) holder;
            bindSectionHeader(viewHolder, bannerStep);
        } else if (type == VIEW_TYPE_STEP) {
            StepViewHolder viewHolder = (StepViewHolder) holder;
            // True only for the row built from index 0 of a section's points when that row belongs
            // to currentLegIndex.
            boolean shouldAnim = bannerStep.isFirstInstruction && bannerStep.legIndex == currentLegIndex;

            BannerInstructions bannerInstructions = bannerStep.bannerInstructions;
            String drivingSide = null;
            if (bannerInstructions != null && bannerInstructions.primary() != null) {
                drivingSide = bannerInstructions.primary().drivingSide();
            }
            // Only "left" or "right" is accepted after trimming and lower-casing. For example, "
            // Left " becomes "left", while "both" or an empty value falls through to the cached
            // side.
            if (!TextUtils.isEmpty(drivingSide)) {
                drivingSide = drivingSide.trim().toLowerCase();
                if (!"left".equals(drivingSide) && !"right".equals(drivingSide)) {
                    drivingSide = null;
                }
            } else {
                drivingSide = null;
            }
            if (drivingSide == null) {
                // The cached value is normalised the same way; an unusable value leaves
                // drivingSide null for the "right" default.
                String cached = DrivingSideUtils.getCachedDrivingSide();
                if (!TextUtils.isEmpty(cached)) {
                    cached = cached.trim().toLowerCase();
                    if ("left".equals(cached) || "right".equals(cached)) {
                        drivingSide = cached;
                    }
                }
                if (drivingSide == null) {
                    // Default to right-hand driving side
                    drivingSide = "right";
                }
            }
            RouteProgressState routeState = this.routeState;
            // flattenItems builds type 1 rows only from non-null points, so bannerInstructions is
            // set here; primary() is used below without a null check.
            double distanceAlongGeometry = bannerInstructions.distanceAlongGeometry();
            // The first instruction of the current leg shows the live remaining distance
            if (shouldAnim) {
                distanceAlongGeometry = routeState.stepDistanceRemaining;
            }
            // The formatter turns the chosen distance, live or stored, into the text shown in
            // distanceText.
            SpannableString formatDistance = routeState.distanceFormatter.formatDistance(distanceAlongGeometry);

            // Falls back to the plain banner text when the instruction string is null or empty.
            String instructionText = bannerInstructions.primary().instruction();
            if (TextUtils.isEmpty(instructionText)) {
                instructionText = bannerInstructions.primary().text();
            }
            viewHolder.primaryText.setText(instructionText);

            // With a secondary line, primary is held to one line and the block sits lower at bias
            // 0.65. Without one, primary may wrap to two lines and the block is centred at 0.5.
            // Both branches set every property, so a recycled holder keeps nothing from its
            // previous row.
            boolean showSecondary = bannerInstructions.secondary() != null;
            if (showSecondary) {
                viewHolder.primaryText.setMaxLines(1);
                viewHolder.secondaryText.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewHolder.instructionLayout.getLayoutParams();
                layoutParams.verticalBias = 0.65f;
                viewHolder.instructionLayout.setLayoutParams(layoutParams);
            } else {
                viewHolder.primaryText.setMaxLines(2);
                viewHolder.secondaryText.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewHolder.instructionLayout.getLayoutParams();
                layoutParams.verticalBias = 0.5f;
                viewHolder.instructionLayout.setLayoutParams(layoutParams);
            }

            if (showSecondary) {
                String bannerText = bannerInstructions.secondary().text();
                viewHolder.secondaryText.setText(bannerText);
            }

            String maneuverType = bannerInstructions.primary().type();
            String maneuverModifier = bannerInstructions.primary().modifier();
            Double doubleDegree = bannerInstructions.primary().degrees();
            // A missing angle is passed to the maneuver view as 0.
            float degrees = doubleDegree != null ? doubleDegree.floatValue() : 0;
            viewHolder.maneuverView.setManeuver(maneuverType, maneuverModifier, drivingSide, null, degrees);

            viewHolder.distanceText.setText(formatDistance);

        } else {
            LegViewHolder viewHolder = (LegViewHolder) holder;
            bindLegInfo(viewHolder, bannerStep);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Stops any running animation on the row so a recycled view does not carry it on when
     * reattached.
     */
    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    public final void bindSectionHeader(InstructionSectionViewHolder holder, BannerStep step) {
        int index = step.legIndex;

        holder.contentFrame.setVisibility(View.VISIBLE);
        // Labels are one-based, so leg index 0 shows "1".
        String label = String.valueOf(step.legIndex + 1);
        holder.waypointIndexView.setText(label);
        holder.nameView.setText(step.name);
        // Show and update image depending on the status (completed or not)
        boolean completed = index < routeState.legIndex;
        boolean canDelete = false;

        // Without a route, or with an empty leg list, canDelete stays false.
        if (routeState.route != null
                && routeState.route.legs() != null
                && !routeState.route.legs().isEmpty()) {
            // Deletion needs the current leg to be this section's leg, not the last leg, and
            // legDistanceRemaining below lastLegDistance.
            boolean lastLeg = routeState.legIndex == (routeState.route.legs().size() - 1);
            boolean lastIndex = routeState.legIndex == index;
            boolean lastDistance = routeState.legDistanceRemaining < lastLegDistance;
            // For example, on a 3-leg route with routeState.legIndex 1, the header of leg 1 is
            // deletable once legDistanceRemaining is below lastLegDistance. On leg 2, the last
            // leg, it never is.
            canDelete = !lastLeg && lastIndex && lastDistance;
        }
        // The section can only be expanded when its leg has instructions
        boolean detail = step.sectionIndex >= 0 && step.sectionIndex < routeState.alerts.size()
                && routeState.alerts.get(step.sectionIndex).points != null
                && !routeState.alerts.get(step.sectionIndex).points.isEmpty();
        // A completed or deletable leg shows a check in place of its number and hides the expand
        // arrow.
        if (completed || canDelete) {
            holder.completeCheck.setVisibility(View.VISIBLE);
            holder.waypointIndexView.setVisibility(View.GONE);
            holder.arrowDown.setVisibility(View.GONE);
        } else {
            holder.completeCheck.setVisibility(View.GONE);
            holder.waypointIndexView.setVisibility(View.VISIBLE);
            boolean enabled = step.expanded;
            holder.arrowDown.setVisibility(detail ? View.VISIBLE : View.GONE);
            // The arrow turns 180 degrees while the section is expanded.
            holder.arrowDown.setRotation(enabled ? 180 : 0);

        }
        // Update step information for destination section
        bindSectionStep(holder, index, step);
        // Clicks are enabled under exactly the conditions that show the arrow; otherwise the
        // listener is set to null so a recycled holder drops its old one.
        boolean clickable = !completed && !canDelete && detail;
        holder.nameContainer.setEnabled(clickable);
        holder.nameContainer.setOnClickListener(
                clickable ? v -> onSectionToggled(step, v)
                        : null
        );

    }

    /**
     * index is a leg index but is compared with the size of alerts. With 3 alerts, legs 0 and 1
     * get the destination number, name and arrived button, and leg 2 is skipped. The arrived
     * button opens the removal confirmation for that leg.
     */
    public final void bindSectionStep(InstructionSectionViewHolder holder, int index, BannerStep step) {
        if (index != routeState.alerts.size() - 1) {
            String label = String.valueOf(index + 1);
            holder.destinationIndexView.setText(label);
            holder.destinationNameView.setText(step.name);
            holder.arrivedButton.setOnClickListener(v -> showRemoveLegDialog(index, v));
        }
    }

    public final void bindLegInfo(LegViewHolder holder, BannerStep step) {
        // Label
        int index = step.legIndex;
        String label = String.valueOf(index + 1);
        holder.legIndexView.setText(label);
        holder.legNameView.setText(step.name);
        // Starts from the stored leg duration, which the current leg overrides below.
        double duration = step.legDuration;
        // The current leg uses the live remainingDuration instead of the stored value.
        if (index == currentLegIndex) {
            duration = remainingDuration;
        }
        String timeString = TimeFormatter.formatTimeRemaining(holder.itemView.getContext(), duration).toString();
        holder.legDurationView.setText(timeString);

        // Earlier legs are always complete. The current leg counts as complete once
        // legDistanceRemaining falls below lastLegDistance, for example 5 against a threshold of
        // 10.
        boolean completed = index < currentLegIndex;
        if (index >= 0 && index == currentLegIndex) {
            completed = legDistanceRemaining < lastLegDistance;
        }
        if (completed) {
            holder.legDurationInfoView.setVisibility(View.GONE);
            holder.deleteLegView.setVisibility(View.GONE);
            holder.legCompletedView.setVisibility(View.VISIBLE);
        } else {
            holder.legDurationInfoView.setVisibility(View.VISIBLE);
            // The delete control is hidden only when this row is the current leg and also the last
            // leg.
            holder.deleteLegView.setVisibility(
                    step.isLastLeg && step.legIndex == currentLegIndex ? View.GONE : View.VISIBLE
            );
            holder.legCompletedView.setVisibility(View.GONE);
        }
        // Unlike the arrived button, delete removes the leg at once, without a confirmation
        // dialog.
        holder.deleteLegView.setOnClickListener(v -> onRemoveLegClicked2(index, v));
    }

    /**
     * @param legIndex int index of the waypoint to be removed
     * @param v the clicked view
     */
    public final void showRemoveLegDialog(int legIndex, View v) {
        if (instructionHolder != null) {
            // The summary controller owns both the bottom sheet and the single dialog slot used
            // below.
            SummaryStateController sum = ((SummaryInstructionListener) instructionHolder).summary;
            sum.navigationView.setSummaryBehaviorState(BottomSheetBehavior.STATE_COLLAPSED);

            // Any dialog already kept in progressState is dismissed before the new one takes its
            // place, so only one stays open.
            if (sum.progressState != null && sum.progressState.isShowing())
                sum.progressState.dismiss();
            ManualArriveDialogHolder removeHolder = new ManualArriveDialogHolder(sum.navigationView.getContext());
            // Button wiring and content are applied only when the holder has inflated a dialog
            // view.
            if (removeHolder.dialogView != null) {
                removeHolder.dialogView.findViewById(R.id.positiveBtn).setOnClickListener(new RemoveLegClickListener2(removeHolder));
                removeHolder.dialogView.findViewById(R.id.negativeBtn).setOnClickListener(new DismissDialogListener(removeHolder));
                removeHolder.dialog.setContentView(removeHolder.dialogView);
            }
            // Back can dismiss the dialog, but a touch outside it cannot.
            removeHolder.dialog.setCancelable(true);
            removeHolder.dialog.setCanceledOnTouchOutside(false);
            FullWidthDialog progressDialog = removeHolder.dialog;
            // Stored so that the next call can dismiss this dialog.
            sum.progressState = progressDialog;
            // The leg index travels with the holder in arriveCallback rather than through the
            // button listeners.
            removeHolder.arriveCallback = new RemoveLegClickListener(sum, legIndex);
            progressDialog.show();
        }
    }

    /**
     * Collapses the summary sheet, then asks the navigation view to remove the leg directly.
     */
    public final void onRemoveLegClicked2(int legIndex, View v) {
        if (instructionHolder != null) {
            SummaryStateController sum = ((SummaryInstructionListener) instructionHolder).summary;
            sum.navigationView.setSummaryBehaviorState(BottomSheetBehavior.STATE_COLLAPSED);
            sum.navigationView.onRemoveLegClicked(legIndex);
        }
    }


    public final void onSectionToggled(BannerStep step, View view) {
        int sectionIndex = step != null ? step.sectionIndex : -1;
        // Missing steps, non-header rows and indices outside alerts are ignored.
        if (step != null && step.viewType == VIEW_TYPE_SECTION
                && sectionIndex >= 0 && sectionIndex < routeState.alerts.size()) {
            InstructionStep instructionStep = routeState.alerts.get(sectionIndex);
            // Only steps with viewType 0 can be toggled.
            if (instructionStep.viewType != 0) {
                return;
            }
            // A collapsed section with no points stays collapsed, while an expanded one can always
            // collapse.
            ArrayList<BannerInstructions> points = instructionStep.points;
            // Flipping the expanded flag and rebuilding the rows shows or hides the leg's
            // instructions. The whole list is then refreshed.
            if (instructionStep.expanded || (points != null && !points.isEmpty())) {
                instructionStep.expanded = !instructionStep.expanded;
                items = flattenItems(routeState.alerts);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds rows in alert order: an optional header per non-null step, then, when expanded, one
     * type 1 row per non-null point. A null list or null steps add no rows. For example, with
     * showAllLegs false, an expanded viewType 0 step with points [a, null, b] gives two rows, with
     * a marked first and b not.
     */
    public final ArrayList<BannerStep> flattenItems(ArrayList<InstructionStep> instructionSteps) {
        ArrayList<BannerStep> dataList = new ArrayList<>();
        if (instructionSteps != null) {
            for (InstructionStep step : instructionSteps) {
                if (step == null) {
                    continue;
                }
                int viewType = step.viewType;
                // Headers with viewType 0 appear only when showAllLegs is set; other sections
                // always get a header.
                if (viewType != 0 || showAllLegs) {
                    // Header rows carry null instructions, so they must never be given view type
                    // 1.
                    BannerStep dataItem = new BannerStep(viewType, step.expanded,
                            step.sectionIndex, step.name, step.legDuration, step.legIndex, step.isLast, null);
                    dataList.add(dataItem);
                }
                // Instruction rows are added only while the step's expanded flag is set and it
                // has points.
                if (step.expanded && step.points != null && !step.points.isEmpty()) {
                    ArrayList<BannerInstructions> pointsList = step.points;
                    for (int i = 0; i < pointsList.size(); i++) {
                        BannerInstructions point = pointsList.get(i);
                        if (point == null) {
                            continue;
                        }
                        BannerStep pointDataItem = new BannerStep(1, step.expanded,
                                step.sectionIndex, step.name, step.legDuration, step.legIndex, step.isLast, point);
                        // isFirstInstruction follows the position in points, so if the first point is
                        // null, no row is marked first.
                        pointDataItem.isFirstInstruction = (i == 0);
                        // Each instruction row copies the section's fields, so binding can read
                        // legIndex and expanded without going back to the section.
                        dataList.add(pointDataItem);
                    }
                }

            }
        }
        return dataList;
    }

}
