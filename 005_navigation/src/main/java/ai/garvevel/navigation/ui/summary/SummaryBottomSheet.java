/*
 * Bottom sheet that shows the remaining-trip summary and a list of route instructions, and keeps
 * that list in step with navigation progress. The constructor inflates the layout and tints the
 * peek area; onFinishInflate binds the views, applies theme colours and creates the instruction
 * adapter, so setters that touch the adapter or buttons need inflation first. updateProgress
 * rebuilds the adapter's sections when the route geometry changes, records the current leg and
 * distances, trims instructions already passed, then either redraws the whole list or refreshes
 * one row. unsubscribe detaches view-model observers on destroy.
 */
package ai.garvevel.navigation.ui.summary;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigator.LegProgress;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.core.utils.RouteUtils;
import ai.garvevel.navigation.internal.ui.BannerState;
import ai.garvevel.navigation.internal.ui.InstructionListAdapter;
import ai.garvevel.navigation.internal.ui.InstructionStep;
import ai.garvevel.navigation.internal.ui.NavigationColors;
import ai.garvevel.navigation.internal.ui.NavigationMarker;
import ai.garvevel.navigation.internal.ui.RouteProgressState;
import ai.garvevel.navigation.ui.AttributeResolver;
import ai.garvevel.navigation.ui.NavigationView;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

public class SummaryBottomSheet extends FrameLayout implements LifecycleObserver {
  public TextView distanceRemainingText;
  public TextView timeRemainingText;
  public TextView arrivalTimeText;
  public ProgressBar rerouteProgressBar;
  public ImageButton routeOverviewButton;
  public TextView cancelButton;
  public BottomSheetBehavior bottomSheetBehavior;


  public View instructionSectionLayout;
  public RecyclerView instructionSectionList;

  public NavigationView navigationView;
  public NavigationViewModel navigationViewModel;
  public boolean showSummary;
  public DistanceFormatter distanceFormatter;
  public InstructionListAdapter instructionAdapter;
  public ConstraintLayout routeInfoLayout;

  public SummaryBottomSheet(@NonNull Context context) {
    this(context, null);
  }

  public SummaryBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, -1);
  }

  public SummaryBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(getContext(), R.layout.summary_bottomsheet_layout, this);
    ConstraintLayout peekSummaryLayout = findViewById(R.id.summaryPeekLayout);
    int primaryColor = NavigationColors.loadColor(getContext(), R.attr.navViewPrimary, "navigation_view_primary");
    NavigationColors.tintBackground(peekSummaryLayout, primaryColor);
  }

  @Override
  public final void onFinishInflate() {
    super.onFinishInflate();
    routeInfoLayout = findViewById(R.id.routeInfoBottomSheetView);
    distanceRemainingText = findViewById(R.id.distanceRemainingText);
    timeRemainingText = findViewById(R.id.timeRemainingText);
    arrivalTimeText = findViewById(R.id.arrivalTimeText);
    rerouteProgressBar = findViewById(R.id.rerouteProgressBar);
    routeOverviewButton = findViewById(R.id.routeOverviewBtn);
    cancelButton = findViewById(R.id.cancelBtn);
    cancelButton.setText(R.string.exit_navigation);
    instructionSectionLayout = findViewById(R.id.instructionSectionListLayout);
    instructionSectionList = findViewById(R.id.instruction_section_list);

    // The icon is resolved from a theme attribute to a resource id and then loaded as a drawable.
    routeOverviewButton = findViewById(R.id.routeOverviewBtn);
    routeOverviewButton.setImageDrawable(AppCompatResources.getDrawable(getContext(),
      AttributeResolver.resolve(getContext(), R.attr.navigationViewRouteOverviewDrawable).resourceId));

    // Must run after the views above are bound, since it sets colours on them.
    bindLayoutTheme();

    // distanceFormatter is null here unless setDistanceFormatter ran earlier; later calls to that
    // setter push the formatter into the adapter's routeState.
    instructionAdapter = new InstructionListAdapter(new RouteUtils(), this.distanceFormatter);
    instructionSectionList.setNestedScrollingEnabled(true);
    instructionSectionList.setAdapter(instructionAdapter);
    instructionSectionList.setLayoutManager(new LinearLayoutManager(getContext()));
    // With change animations off, notifyItemChanged on the progress row updates it in place
    // instead of cross-fading.
    RecyclerView.ItemAnimator itemAnimator = instructionSectionList.getItemAnimator();
    if(itemAnimator instanceof DefaultItemAnimator) {
      ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }
  }

  /**
   * Removes all observers tied to navigationView on the four view-model LiveData fields; does
   * nothing while no view model is assigned.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void unsubscribe() {
    if (navigationViewModel != null) {
      navigationViewModel.summaryModel.removeObservers(navigationView);
      navigationViewModel.isOffRoute.removeObservers(navigationView);
      navigationViewModel.instructionModel.removeObservers(navigationView);
      navigationViewModel.legArriveMutableLiveData.removeObservers(navigationView);

    }
  }

  public void setTimeFormat(int type) {
  }

  /**
   * Null or equal formatters are ignored. Otherwise the new one is stored and copied into the
   * adapter's routeState when the adapter exists and holds no formatter or a different one.
   */
  public void setDistanceFormatter(DistanceFormatter formatter) {
    if (formatter != null && !formatter.equals(distanceFormatter)) {
      this.distanceFormatter = formatter;
      if (instructionAdapter != null && (instructionAdapter.routeState.distanceFormatter == null || !instructionAdapter.routeState.distanceFormatter.equals(formatter))) {
        instructionAdapter.routeState.distanceFormatter = formatter;
      }
    }
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  public void setBottomSheetBehavior(BottomSheetBehavior behavior) {
    bottomSheetBehavior = behavior;
  }

  /**
   * cancelButton is bound in onFinishInflate, so calling this earlier throws a
   * NullPointerException; the same holds for the overview listener below.
   */
  public void setOnCancelClickListener(OnClickListener listener) {
    cancelButton.setOnClickListener(listener);
  }

  public void setOnOverviewClickListener(OnClickListener listener) {
    routeOverviewButton.setOnClickListener(listener);
  }

  /**
   * Skipped without notice if called before the adapter exists.
   */
  public void setOnWaypointRemovedListener(NavigationMarker marker) {
    if (instructionAdapter != null) {
      instructionAdapter.instructionHolder = marker;
    }
  }

  /**
   * Needs onFinishInflate to have run, since instructionAdapter is used without a null check.
   * Without a bottomSheetBehavior the sheet counts as not collapsed. A true
   * isFirstInstructionShowing forces a full list refresh.
   */
  public final void updateProgress(BannerState bannerState, boolean isFirstInstructionShowing) {
    NavProgress progress = bannerState.progress;

    boolean isShowingInstructionList = instructionSectionLayout.getVisibility() == VISIBLE;
    boolean bottomSheetCollapsed = bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    // More than one leg makes the adapter show every leg and adds one summary row per leg before
    // the instruction sections.
    boolean multiLeg = (progress.route.legs() != null && progress.route.legs().size() > 1);

    boolean needUpdate;
    // 这里处理需要展示全局路线情况的参数
    instructionAdapter.showAllLegs = multiLeg;
    // The sections are rebuilt when the adapter has no route yet, the new route has no geometry,
    // or the geometry differs; with equal geometry the list is only trimmed or refreshed.
    needUpdate = instructionAdapter.routeState.route == null || progress.route.geometry() == null || !progress.route.geometry().equals(instructionAdapter.routeState.route.geometry());
    if (needUpdate) {
      instructionAdapter.routeState.alerts.clear();
      DirectionsRoute route = progress.route;

      instructionAdapter.routeState.route = route;


      List<RouteLeg> legs = route.legs();
      // With no legs the alerts stay empty and needUpdate is cleared, so the route change alone
      // does not force a full redraw.
      if (legs == null || legs.isEmpty()) {
        needUpdate = false;
      } else {
        // Section indices run on across both loops: with three legs that all have steps, summary
        // rows get 0 to 2 and instruction sections 3 to 5.
        int nextSectionIndex = 0;

        if (legs.size() > 1) {
          // subLeg info
          for (int index = 0, legsSize = legs.size(); index < legsSize; index++) {
            RouteLeg leg = legs.get(index);
            if (index == 0) {
              // legDistanceRemaining is seeded from the first leg's total distance, even when that leg
              // has no steps.
              instructionAdapter.routeState.legDistanceRemaining = leg.distance();
            }
            List<LegStep> steps = leg.steps();
            if (steps == null || steps.isEmpty()) {
              continue;
            }

            String legSummary = leg.summary();
            // A leg without a summary is labelled with the latitude and longitude of its last
            // step's maneuver, for example "52.5,13.4".
            if (leg.summary() == null) {
              LegStep legStep = steps.get(steps.size() - 1);
              Point location = legStep.maneuver().location();
              legSummary = location.latitude() + "," + location.longitude();
            }

            boolean isLastSubLeg = index == legsSize - 1;
            // Summary rows use type code 2 and a null instruction list, while the loop below uses
            // code 0 with the leg's banners.
            instructionAdapter.routeState.alerts.add(new InstructionStep(2, nextSectionIndex, legSummary, null, index, leg.duration(), isLastSubLeg,
              false));
            nextSectionIndex++;
          }
        }

        for (int index = 0, legsSize = legs.size(); index < legsSize; index++) {
          RouteLeg leg = legs.get(index);
          List<LegStep> steps = leg.steps();
          if (steps == null || steps.isEmpty()) {
            continue;
          }

          String legSummary = leg.summary();
          if (leg.summary() == null) {
            LegStep legStep = steps.get(steps.size() - 1);
            Point location = legStep.maneuver().location();
            legSummary = location.latitude() + "," + location.longitude();
          }

          boolean isLastLeg = index == legs.size() - 1;

          // The banners of all the leg's steps are joined in step order; steps without banners add
          // nothing.
          ArrayList<BannerInstructions> legBannerInstructions = new ArrayList<>();
          for (LegStep legStep : steps) {
            List<BannerInstructions> stepBannerInstructions = legStep.bannerInstructions();
            if (stepBannerInstructions == null || stepBannerInstructions.isEmpty()) {
              continue;
            }

            legBannerInstructions.addAll(stepBannerInstructions);
          }

          double legDuration = leg.duration();
          instructionAdapter.routeState.alerts.add(new InstructionStep(0, nextSectionIndex, legSummary, legBannerInstructions, index,
            legDuration, isLastLeg, index == 0));

          nextSectionIndex++;
        }
      }
    }

    boolean needRefreshRv = false;
    // A leg change sets needRefreshRv, which forces a full refresh below; the adapter also gets
    // the current leg's remaining duration and distance.
    if (progress.route != null && progress.route.legs() != null) {
      int newLegIndex = progress.currentLegIndex;
      needRefreshRv = instructionAdapter.currentLegIndex != newLegIndex;
      instructionAdapter.currentLegIndex = newLegIndex;
      LegProgress legProgress = progress.currentLegProgress;
      instructionAdapter.remainingDuration = legProgress.durationRemaining;
      instructionAdapter.legDistanceRemaining = legProgress.distanceRemaining;
    }

    boolean bannerCondition;
    if (!instructionAdapter.routeState.alerts.isEmpty()) {
      RouteProgressState rs = instructionAdapter.routeState;
      rs.legIndex = progress.currentLegIndex;
      LegProgress legProgress = progress.currentLegProgress;
      double distanceRemaining = legProgress.distanceRemaining;
      double stepDistanceRemaining = legProgress.currentStepProgress.distanceRemaining;
      // Exact double comparison: any change in leg or step distance remaining flags the progress
      // row for redraw.
      boolean bannerCondition2 = rs.legDistanceRemaining != distanceRemaining || rs.stepDistanceRemaining != stepDistanceRemaining;
      if (bannerCondition2) {
        rs.legDistanceRemaining = distanceRemaining;
        rs.stepDistanceRemaining = stepDistanceRemaining;
        bannerCondition = true;
      } else {
        bannerCondition = false;
      }
    } else {
      bannerCondition = false;
    }

    // Incremental path: taken only when the route and leg index are unchanged and the first
    // instruction is not showing; otherwise the whole list is flattened again.
    if (!needUpdate && !needRefreshRv && !isFirstInstructionShowing) {

      RouteProgressState routeState = instructionAdapter.routeState;
      int legIndex = progress.currentLegIndex;

      InstructionStep firstStep = null;
      // Finds the type-0 instruction section of the current leg.
      for (InstructionStep leg : routeState.alerts) {
        if (leg.viewType == 0 && leg.legIndex == legIndex) {
          firstStep = leg;
          break;
        }
      }
      if (firstStep != null) {
        StepProgress stepProgress = progress.currentLegProgress.currentStepProgress;
        LegStep currentStep = stepProgress.currentStep;
        double stepDistanceRemaining = stepProgress.distanceRemaining;
        BannerInstructions currentBannerInstructions = routeState.routeUtils.findCurrentBannerInstructions(currentStep, stepDistanceRemaining);
        List<BannerInstructions> points = firstStep.points;
        // Drop the instructions of the current leg that have already been passed
        if (points.contains(currentBannerInstructions)) {
          int currentInstructionsIndex = points.indexOf(currentBannerInstructions);
          // Trace: active banner at index 1 removes the banner at 0; at index 3 the banners at 0
          // and 1 are removed, leaving the one at 2 ahead of the active one; at index 0 nothing is
          // removed.
          if (currentInstructionsIndex > 0) {
            currentInstructionsIndex = currentInstructionsIndex - 1;

            if (currentInstructionsIndex == 0) {
              points.remove(0);
              // After trimming, the list is flattened and fully redrawn, and the single-row
              // refresh below is skipped.
              instructionAdapter.items = instructionAdapter.flattenItems(instructionAdapter.routeState.alerts);
              instructionAdapter.notifyDataSetChanged();
              return;
            } else {
              if (currentInstructionsIndex <= points.size()) {
                points.subList(0, currentInstructionsIndex).clear();
                instructionAdapter.items = instructionAdapter.flattenItems(instructionAdapter.routeState.alerts);
                instructionAdapter.notifyDataSetChanged();
                return;
              }
            }
          }
        }
      }


      // Finds the first item with viewType 1; posVal stays -1 when none exists.
      int posVal = -1;
      if (!(instructionAdapter.items.isEmpty())) {
        for (int i = 0; i < instructionAdapter.items.size(); i++) {
          if (instructionAdapter.items.get(i).viewType == 1) {
            posVal = i;
            break;
          }
        }
      }

      // The progress row is redrawn only when distances changed, the list is visible and the sheet
      // is not collapsed.
      if (bannerCondition && isShowingInstructionList && !bottomSheetCollapsed && posVal != -1) {
        instructionAdapter.notifyItemChanged(posVal);
      }
    } else {
      instructionAdapter.items = instructionAdapter.flattenItems(instructionAdapter.routeState.alerts);
      instructionAdapter.notifyDataSetChanged();
    }


  }
  /**
   * Needs the views bound in onFinishInflate; it colours the summary texts, the reroute spinner,
   * the route info background and the instruction list.
   */
  public final void bindLayoutTheme () {
    distanceRemainingText.setTextColor(NavigationColors.loadColor(getContext(), R.attr.navViewSecondaryText, "navigation_view_secondary_text"));
    timeRemainingText.setTextColor(NavigationColors.loadColor(getContext(), R.attr.navViewPrimaryText, "navigation_view_primary_text"));
    int rerouteProgressColor = NavigationColors.loadColor(getContext(), R.attr.navViewAccent, "navigation_view_accent");
    rerouteProgressBar.getIndeterminateDrawable().setColorFilter(rerouteProgressColor, PorterDuff.Mode.SRC_IN);
    arrivalTimeText.setTextColor(NavigationColors.loadColor(getContext(), R.attr.navViewSecondaryText, "navigation_view_secondary_text"));
    GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.bottomsheet_background_por);
    if (drawable != null) {
      drawable.setColor(NavigationColors.loadColor(getContext(), R.attr.navViewPrimary, "navigation_view_primary"));
    }
    // If the drawable is null, routeInfoLayout's background is cleared.
    routeInfoLayout.setBackground(drawable);

    instructionSectionLayout.setBackgroundColor(NavigationColors.loadColor(getContext(), R.attr.navViewListBackground, "navigation_view_list_background"));
  }
}
