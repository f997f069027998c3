/*
 * Builds the instruction banner from an inflated layout and keeps it in step with
 * NavigationViewModel. subscribe hands the view model's instruction and banner-instruction streams
 * to two observers built with this view, and the off-route stream to a visibility observer. The
 * public update methods each take a BannerState. hasStateChanged compares against lastState, which
 * only applyState sets. The lane row is a horizontal RecyclerView fed by the private
 * TurnLaneAdapter, and an unknown driving side falls back to "right" throughout.
 */
package ai.garvevel.navigation.ui.instruction;

import ai.garvevel.kits.directions.models.IntersectionLanes;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.instruction.BannerText;
import ai.garvevel.navigation.internal.ui.BannerState;
import ai.garvevel.navigation.internal.ui.InstructionBannerObserver;
import ai.garvevel.navigation.internal.ui.InstructionObserver;
import ai.garvevel.navigation.internal.ui.InstructionVisibilityObserver;
import ai.garvevel.navigation.internal.ui.LaneDrawingInfo;
import ai.garvevel.navigation.internal.ui.MuteClickListener;
import ai.garvevel.navigation.internal.ui.NavigationColors;
import ai.garvevel.navigation.internal.ui.PauseToggleClickListener;
import ai.garvevel.navigation.internal.ui.RestartClickListener;
import ai.garvevel.navigation.internal.ui.TurnLaneViewHolder;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.PauseButton;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.SoundButton;
import ai.garvevel.navigation.ui.instruction.maneuver.ManeuverView;
import ai.garvevel.navigation.ui.listeners.InstructionListListener;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The instruction banner of the navigation screen: the upcoming maneuver's icon and distance, its
 * primary and secondary text (road shields as images), the lanes of the upcoming intersection,
 * the maneuver after it, and the sound, pause and restart buttons (pause and restart only while
 * simulating). It follows the view model's banner state once subscribed.
 */
public class InstructionView extends ConstraintLayout {

    /**
     * Set by subscribe; null until then.
     */
    @Nullable
    public NavigationViewModel navigationViewModel;
    @Nullable
    public InstructionListListener instructionListListener;
    /**
     * Assigned once in the constructor after inflation; public so the click listeners and
     * observers that receive this view can reach the banner parts.
     */
    public final View instructionLayout;
    public final View bannerTextLayout;
    public final ManeuverView upcomingManeuverView;
    public final TextView upcomingDistanceText;
    public final TextView upcomingPrimaryText;
    public final TextView upcomingSecondaryText;
    public final SoundButton soundButton;
    public final PauseButton pauseButton;
    public final View restartButton;
    public final Animation showAnimation;
    public final Animation hideAnimation;
    public boolean isInstructionShown = true;

    private final RecyclerView turnLaneList;
    /**
     * Field initialisers run before the constructor body, so the adapter exists when the
     * constructor attaches it to turnLaneList.
     */
    private final TurnLaneAdapter turnLaneAdapter = new TurnLaneAdapter();
    private final View thenStepLayout;
    private final ManeuverView thenManeuverView;
    private final TextView thenStepText;
    /**
     * Null until the first applyState, so hasStateChanged reports every state as changed until
     * then.
     */
    @Nullable
    private BannerState lastState;

    public InstructionView(Context context) {
        this(context, null);
    }

    public InstructionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InstructionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root attaches the layout's children to this ConstraintLayout,
        // which is why the findViewById calls below must come after it; applyColors in turn must
        // follow the lookups because it writes to those views.
        LayoutInflater.from(context).inflate(R.layout.instruction_view_layout, this);
        instructionLayout = findViewById(R.id.instructionLayout);
        bannerTextLayout = findViewById(R.id.bannerTextLayout);
        upcomingManeuverView = findViewById(R.id.bannerManeuverView);
        upcomingDistanceText = findViewById(R.id.bannerDistanceText);
        upcomingPrimaryText = findViewById(R.id.bannerPrimaryText);
        upcomingSecondaryText = findViewById(R.id.bannerSecondaryText);
        soundButton = findViewById(R.id.soundButton);
        pauseButton = findViewById(R.id.pauseButton);
        restartButton = findViewById(R.id.restartButton);
        turnLaneList = findViewById(R.id.turnLaneRecyclerView);
        thenStepLayout = findViewById(R.id.thenStepLayout);
        thenManeuverView = findViewById(R.id.thenManeuverView);
        thenStepText = findViewById(R.id.thenStepText);

        // Lanes are laid out in one horizontal, non-reversed row in the adapter's order.
        turnLaneList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        turnLaneList.setAdapter(turnLaneAdapter);
        applyColors(context);

        // Alpha fades of 300 ms, 0 to 1 and 1 to 0, created once here.
        showAnimation = new AlphaAnimation(0f, 1f);
        showAnimation.setDuration(300);
        hideAnimation = new AlphaAnimation(1f, 0f);
        hideAnimation.setDuration(300);

        // Each listener gets this whole view rather than the button, so it can reach the other
        // banner parts through the public fields.
        soundButton.setOnClickListener(new MuteClickListener(this));
        pauseButton.setOnClickListener(new PauseToggleClickListener(this));
        restartButton.setOnClickListener(new RestartClickListener(this));
    }

    /**
     * Reads six colours through NavigationColors.loadColor, each from a theme attribute and a
     * name; the lane row and the then-step row share the secondary banner colour, and the distance
     * and then-step texts share the primary text colour.
     */
    private void applyColors(Context context) {
        int banner = NavigationColors.loadColor(context, R.attr.navViewBannerBackground, "navigation_view_banner_background");
        int secondaryBanner = NavigationColors.loadColor(context, R.attr.navViewBannerSecondaryBackground,
                "navigation_view_banner_secondary_background");
        int primaryText = NavigationColors.loadColor(context, R.attr.navViewBannerPrimaryText, "navigation_view_banner_primary_text");
        int secondaryText = NavigationColors.loadColor(context, R.attr.navViewBannerSecondaryText,
                "navigation_view_banner_secondary_text");
        int maneuverPrimary = NavigationColors.loadColor(context, R.attr.navViewBannerManeuverPrimary,
                "navigation_view_banner_maneuver_primary");
        int maneuverSecondary = NavigationColors.loadColor(context, R.attr.navViewBannerManeuverSecondary,
                "navigation_view_banner_maneuver_secondary_color");
        NavigationColors.tintBackground(instructionLayout, banner);
        turnLaneList.setBackgroundColor(secondaryBanner);
        thenStepLayout.setBackgroundColor(secondaryBanner);
        upcomingPrimaryText.setTextColor(primaryText);
        upcomingDistanceText.setTextColor(primaryText);
        upcomingSecondaryText.setTextColor(secondaryText);
        thenStepText.setTextColor(primaryText);
        // ManeuverView reads these fields only in onDraw, so they take effect at its next redraw,
        // such as the one setManeuver requests.
        upcomingManeuverView.primaryColor = maneuverPrimary;
        upcomingManeuverView.secondaryColor = maneuverSecondary;
        thenManeuverView.primaryColor = maneuverPrimary;
        thenManeuverView.secondaryColor = maneuverSecondary;
    }

    /**
     * Follows the view model: banner state from progress and from banner milestones, and hides
     * the banner while off route.
     */
    public void subscribe(LifecycleOwner owner, NavigationViewModel viewModel) {
        navigationViewModel = viewModel;
        // The same two observer instances serve both streams below, so a state from either source
        // gets identical handling.
        InstructionBannerObserver bannerObserver = new InstructionBannerObserver(this);
        InstructionObserver stateObserver = new InstructionObserver(this);
        viewModel.instructionModel.observe(owner, bannerObserver);
        viewModel.instructionModel.observe(owner, stateObserver);
        viewModel.bannerInstructionModel.observe(owner, bannerObserver::onChanged);
        viewModel.bannerInstructionModel.observe(owner, stateObserver::onChanged);
        InstructionVisibilityObserver visibilityObserver = new InstructionVisibilityObserver(this);
        // Turns off-route into shown: TRUE hides the banner, while FALSE and null both show it.
        viewModel.isOffRoute.observe(owner, offRoute -> visibilityObserver.onChanged(!Boolean.TRUE.equals(offRoute)));
    }

    /**
     * Pause and restart are offered only while the drive is simulated.
     */
    public void setSimulationControlsVisible(boolean visible) {
        // GONE rather than INVISIBLE, so hidden buttons take no space in the layout.
        pauseButton.setVisibility(visible ? VISIBLE : GONE);
        restartButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void updateManeuverView(BannerState state) {
        String type;
        String modifier;
        // A missing angle becomes 0, which ManeuverView treats as unknown.
        float degrees = state.primaryDegrees != null ? state.primaryDegrees : 0f;
        // The primary banner wins when it carries a type or a modifier; otherwise both come from
        // state.strings. E.g. a banner with type null and modifier "left" is used as is, and
        // ManeuverView draws a 90° arrow mirrored to the left.
        if (state.primaryBanner != null && (state.primaryBanner.type() != null || state.primaryBanner.modifier() != null)) {
            type = state.primaryBanner.type();
            modifier = state.primaryBanner.modifier();
        } else {
            type = state.strings.type;
            modifier = state.strings.modifier;
        }
        // A null U-turn direction lets the driving side choose the U-turn's side.
        upcomingManeuverView.setManeuver(type, modifier, drivingSide(state), null, degrees);
    }

    public void updateDistanceText(BannerState state) {
        upcomingDistanceText.setText(state.strings.distanceText);
    }

    /**
     * The maneuver after the upcoming one ("then ..."), shown when the route has one.
     */
    public void updateInstructionList(BannerState state) {
        BannerText next = state.upcomingBanner;
        // A null banner or empty text hides the whole then-row, so the previous maneuver does not
        // stay on screen.
        if (next == null || TextUtils.isEmpty(next.text())) {
            thenStepLayout.setVisibility(GONE);
            return;
        }
        float degrees = state.upcomingDegrees != null ? state.upcomingDegrees : 0f;
        // Same 0-degree default and no forced U-turn side as the primary icon.
        thenManeuverView.setManeuver(next.type(), next.modifier(), drivingSide(state), null, degrees);
        thenStepText.setText(next.text());
        thenStepLayout.setVisibility(VISIBLE);
    }

    /**
     * True when the state shows another maneuver than the last one applied.
     */
    public boolean hasStateChanged(BannerState state) {
        // Only the primary text is compared: states with equal text, or both without a primary
        // banner, count as unchanged even when distance or lanes differ; "Turn left" followed by
        // "Turn left" gives false.
        if (lastState == null) {
            return true;
        }
        String previous = lastState.primaryBanner == null ? null : lastState.primaryBanner.text();
        String current = state.primaryBanner == null ? null : state.primaryBanner.text();
        return !TextUtils.equals(previous, current);
    }

    /**
     * Keeps the state and shows the lanes of the upcoming intersection, if it has any.
     */
    public void applyState(BannerState state) {
        // Stored before the lane check, so the next hasStateChanged compares against this state
        // even when it has no lanes.
        lastState = state;
        List<IntersectionLanes> lanes = state.strings.lanes;
        // With no lanes the adapter is emptied as well as hidden, so old lanes cannot reappear
        // when the list is next shown.
        if (lanes == null || lanes.isEmpty()) {
            turnLaneList.setVisibility(GONE);
            turnLaneAdapter.setLanes(new ArrayList<>(), null, null);
            return;
        }
        turnLaneAdapter.setLanes(lanes, state.strings.modifier, drivingSide(state));
        turnLaneList.setVisibility(VISIBLE);
    }

    /**
     * Flashes the banner in to mark a new maneuver.
     */
    public void showStateChange(BannerState state) {
        if (instructionLayout.getVisibility() == VISIBLE) {
            instructionLayout.startAnimation(showAnimation);
        }
    }

    /**
     * True for "left" and "right", the driving sides lanes and icons know.
     */
    public static boolean validateDrivingSide(@Nullable String drivingSide) {
        // Case-sensitive: "Left" or null are rejected, and callers then use "right".
        return "left".equals(drivingSide) || "right".equals(drivingSide);
    }

    private static String drivingSide(BannerState state) {
        // The side comes from the current step of the current leg; a missing step or unknown value
        // yields "right".
        LegStep step = state.progress.currentLegProgress.currentStepProgress.currentStep;
        String side = step == null ? null : step.drivingSide();
        return validateDrivingSide(side) ? side : "right";
    }

    /**
     * One {@link ai.garvevel.navigation.ui.instruction.turnlane.TurnLaneView} per lane, the route's
     * lanes in the primary colour.
     */
    private static final class TurnLaneAdapter extends RecyclerView.Adapter<TurnLaneViewHolder> {
        /**
         * Owned list: setLanes copies the caller's elements into it, so later changes to the
         * caller's list do not reach the adapter before the next setLanes.
         */
        private final List<IntersectionLanes> lanes = new ArrayList<>();
        private String maneuverModifier;
        private String drivingSide;

        void setLanes(List<IntersectionLanes> lanes, @Nullable String maneuverModifier, @Nullable String drivingSide) {
            this.lanes.clear();
            this.lanes.addAll(lanes);
            // A null modifier counts as "straight" and an unknown side as "right", so every bound
            // lane gets non-null inputs.
            this.maneuverModifier = maneuverModifier == null ? "straight" : maneuverModifier;
            this.drivingSide = validateDrivingSide(drivingSide) ? drivingSide : "right";
            // Whole-list refresh, since the lane count and every lane's drawing inputs can change
            // at once.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public TurnLaneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.turn_lane_item_layout, parent, false);
            return new TurnLaneViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TurnLaneViewHolder holder, int position) {
            IntersectionLanes lane = lanes.get(position);
            // Null indications become an empty list, so LaneDrawingInfo never gets null.
            List<String> indications = lane.indications() == null ? new ArrayList<>() : lane.indications();
            holder.turnLaneView.laneState = new LaneDrawingInfo(indications, maneuverModifier, drivingSide);
            // A null valid flag counts as not valid.
            holder.turnLaneView.valid = Boolean.TRUE.equals(lane.valid());
            // The lane view's fields are set directly, so a redraw has to be requested by hand.
            holder.turnLaneView.invalidate();
            // With three lanes, positions 0 and 1 show their divider and 2 hides it, so dividers
            // sit only between lanes.
            holder.divider.setVisibility(position == lanes.size() - 1 ? GONE : VISIBLE);
        }

        @Override
        public int getItemCount() {
            return lanes.size();
        }
    }
}
