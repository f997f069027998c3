package ai.garvevel.navigation.ui;

import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.internal.ui.RestartListener;
import ai.garvevel.navigation.ui.listeners.BannerInstructionsListener;
import ai.garvevel.navigation.ui.listeners.InstructionListListener;
import ai.garvevel.navigation.ui.listeners.NavigationListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;
import ai.garvevel.navigation.ui.listeners.SpeechAnnouncementListener;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Holds the callbacks registered for the navigation view. Every field is public, mutable and may
 * be null. Readers look up the listener at event time and must check for null, as
 * CancelNavigationClickListener2 does.
 */
public final class NavigationViewEventDispatcher {

    // amazonq-ignore-next-line
    public SpeechAnnouncementListener speechAnnouncementListener;

    // fields for storing callback listeners
    // amazonq-ignore-next-line
    public BannerInstructionsListener bannerInstructionsListener;
    // amazonq-ignore-next-line
    public InstructionListListener instructionListListener;
    // amazonq-ignore-next-line
    public NavigationListener navigationListener;
    // amazonq-ignore-next-line
    public MilestoneEventListener milestoneListener;
    // amazonq-ignore-next-line
    public RouteListener routeListener;
    // amazonq-ignore-next-line
    public ProgressChangeListener progressListener;
    // amazonq-ignore-next-line
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;

    // amazonq-ignore-next-line
    public RestartListener routePreviewListener;
    // reference to the main NavigationView UI component
    public NavigationView navigationView;
}
