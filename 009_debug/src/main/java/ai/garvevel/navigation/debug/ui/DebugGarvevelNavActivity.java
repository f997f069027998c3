/*
 * Runs the navigation screen in one of two debug modes chosen from intent extras: replaying a
 * stored route, or live navigation that first shows DebugNoticeDialog. initData reads the extras
 * into the mode flags, so it has to run before the navigation hooks for them to count. In replay
 * mode, hookOnNavigationReady installs a replay location engine and starts a GNSS dispatcher, and
 * onNavigationReady adds speed controls and stops live GNSS tracking. In live mode the superclass
 * ready step waits until the dialog is dismissed. The speed buttons share iDebugReplaySpeed,
 * playSpeedView and debugGNSSLocationDispatcher, and onDestroy finishes the recording and releases
 * the dispatcher.
 */
package ai.garvevel.navigation.debug.ui;

import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.engine.DebugGNSSLocationDispatcher;
import ai.garvevel.navigation.debug.engine.DebugReplayImportRouteLocationEngine;
import ai.garvevel.navigation.debug.engine.DebugReplayRouteLocationEngine;
import ai.garvevel.navigation.debug.hook.DebugHookVoiceUtil;
import ai.garvevel.navigation.debug.inter.IDebugReplaySpeed;
import ai.garvevel.navigation.debug.utils.UiUtils;
import ai.garvevel.navigation.ui.NavViewConfig;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.GarvevelNavActivity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

public class DebugGarvevelNavActivity extends GarvevelNavActivity {
    /**
     * Intent extra keys read by initData. The two boolean keys count only when the nav-name key is
     * also present.
     */
    public static final String KEY_DEBUG_PLAY_ROUTE = "key_debug_play_route";
    public static final String KEY_DEBUG_PLAY_ROUTE_NAV_NAME = "key_debug_play_route_nav_name";
    public static final String KEY_DEBUG_PLAY_FROM_IMPORT = "key_debug_play_from_import";

    /**
     * Both flags default to false, so missing extras give live navigation with the settings
     * dialog.
     */
    private boolean shouldDebugPlayRoute = false;
    private boolean fromImportData = false;
    /**
     * Name handed to whichever replay engine is chosen and to the GNSS dispatcher.
     */
    private String debugNavName;
    /**
     * Set only in replay mode and points at the same object given to the builder as its location
     * engine. Until it is set, the speed buttons do nothing.
     */
    IDebugReplaySpeed iDebugReplaySpeed;
    TextView playSpeedView;
    DebugGNSSLocationDispatcher debugGNSSLocationDispatcher;

    /**
     * Returns early, keeping the defaults, when there are no extras or no nav name. For example,
     * extras with KEY_DEBUG_PLAY_ROUTE=true but no name still leave shouldDebugPlayRoute false.
     */
    public void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }

        if (!bundle.containsKey(KEY_DEBUG_PLAY_ROUTE_NAV_NAME)) {
            return;
        }

        debugNavName = bundle.getString(KEY_DEBUG_PLAY_ROUTE_NAV_NAME);

        if (bundle.containsKey(KEY_DEBUG_PLAY_ROUTE)) {
            shouldDebugPlayRoute = bundle.getBoolean(KEY_DEBUG_PLAY_ROUTE);
        }

        if (bundle.containsKey(KEY_DEBUG_PLAY_FROM_IMPORT)) {
            fromImportData = bundle.getBoolean(KEY_DEBUG_PLAY_FROM_IMPORT);
        }
    }

    @Override
    public void onNavigationReady(boolean isRunning) {
        // In replay mode the superclass step runs at once. Otherwise it is deferred to the
        // dialog's dismiss listener below.
        if (shouldDebugPlayRoute) {
            super.onNavigationReady(isRunning);
            // ViewModelProvider with this activity as owner returns the same NavigationViewModel
            // instance for the activity's lifetime.
            NavigationViewModel navigationViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(NavigationViewModel.class);
            if (fromImportData) {
                navigationViewModel.replayRemoveRouteRequest();
                ((GarvevelNav) Objects.requireNonNull(navigationViewModel.retrieveNavigation())).removeOffRouteListener(null);
            }
            // The bottom margins stack the controls on the right edge, each measured above the
            // bottom sheet height: label at +142dp, up button at +80dp, down button at +16dp.
            addPlaySpeedTextView();
            addUpSpeedView();
            addDownSpeedView();
            // Live GNSS tracking is stopped only after the controls are added. In this mode
            // positions come from the replay engine chosen in hookOnNavigationReady.
            navigationViewModel.stopGNSSLocationTracking();
            return;
        }

        DebugNoticeDialog debugNoticeDialog = new DebugNoticeDialog(this);
        // The listener runs on any dismissal, whether from the dialog's confirm button or from
        // cancelling. Either way navigation continues.
        debugNoticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NavDataManager.initViewModel(DebugGarvevelNavActivity.this);
                // The qualified super call reaches the superclass version from inside the
                // anonymous class. A plain onNavigationReady would re-enter this override and show
                // the dialog again.
                DebugGarvevelNavActivity.super.onNavigationReady(isRunning);
            }
        });
        debugNoticeDialog.show();
    }

    private void addUpSpeedView() {
        FloatingActionButton floatingActionButton = new FloatingActionButton(this);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // Both checks cover clicks before replay setup, when the engine or label does not
                // exist yet.
                if (iDebugReplaySpeed == null || playSpeedView == null) {
                    return;
                }
                // The label shows the engine's new speed from forward(). A return of 2, for
                // example, reads "x2". The dispatcher is then stepped the same way so both stay in
                // step.
                playSpeedView.setText("x" + iDebugReplaySpeed.forward());
                if (debugGNSSLocationDispatcher != null) {
                    debugGNSSLocationDispatcher.forward();
                }
            }
        });
        floatingActionButton.setImageResource(android.R.drawable.arrow_up_float);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // 16dp from the right edge and 80dp above the bottom sheet, which puts this button between
        // the label and the down button.
        params.setMargins(0, 0, UiUtils.dp2Px(this, 16), getResources().getDimensionPixelSize(R.dimen.summary_bottomsheet_height) + UiUtils.dp2Px(this, 80));
        getNavigationView().addView(floatingActionButton, params);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void addDownSpeedView() {
        FloatingActionButton floatingActionButton = new FloatingActionButton(this);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iDebugReplaySpeed == null || playSpeedView == null) {
                    return;
                }
                // Mirror of the up button: down() lowers the engine speed, its result becomes the
                // label, and the dispatcher is stepped down too.
                playSpeedView.setText("x" + iDebugReplaySpeed.down());
                if (debugGNSSLocationDispatcher != null) {
                    debugGNSSLocationDispatcher.down();
                }
            }
        });
        floatingActionButton.setImageDrawable(getResources().getDrawable(android.R.drawable.arrow_down_float));
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // 16dp above the bottom sheet, so this is the lowest of the three controls.
        params.setMargins(0, 0, UiUtils.dp2Px(this, 16), getResources().getDimensionPixelSize(R.dimen.summary_bottomsheet_height) + UiUtils.dp2Px(this, 16));
        getNavigationView().addView(floatingActionButton, params);
    }

    private void addPlaySpeedTextView() {
        playSpeedView = new TextView(this);
        playSpeedView.setWidth(UiUtils.dp2Px(this, 56));
        playSpeedView.setHeight(UiUtils.dp2Px(this, 56));
        playSpeedView.setBackgroundResource(R.drawable.debug_shape_round_28);
        playSpeedView.setGravity(Gravity.CENTER);
        // Starts at "x1" without asking the engine. It changes only after a speed button click.
        playSpeedView.setText("x1");
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, UiUtils.dp2Px(this, 16), getResources().getDimensionPixelSize(R.dimen.summary_bottomsheet_height) + UiUtils.dp2Px(this, 142));
        getNavigationView().addView(playSpeedView, params);
    }


    @Override
    public void hookOnNavigationReady(NavViewConfig.Builder viewConfigBuilder) {
        // Starting the route record and the voice hook happen in both modes. Everything after the
        // early return is replay-only.
        super.hookOnNavigationReady(viewConfigBuilder);
        NavDataManager.startRoute();

        DebugHookVoiceUtil.startNavigation();
        if (!shouldDebugPlayRoute) {
            return;
        }
        // Imported data and stored routes each get their own engine class. Both take the nav name
        // and both act as the speed control.
        if (fromImportData) {
            DebugReplayImportRouteLocationEngine debugReplayImportRouteLocationEngine = new DebugReplayImportRouteLocationEngine(debugNavName, this);
            viewConfigBuilder.locationEngine(debugReplayImportRouteLocationEngine);
            iDebugReplaySpeed = debugReplayImportRouteLocationEngine;
        } else {
            DebugReplayRouteLocationEngine debugReplayRouteLocationEngine = new DebugReplayRouteLocationEngine(debugNavName, this);
            viewConfigBuilder.locationEngine(debugReplayRouteLocationEngine);
            iDebugReplaySpeed = debugReplayRouteLocationEngine;
        }

        // The dispatcher uses the same nav name as the engine and starts replaying right away.
        debugGNSSLocationDispatcher = new DebugGNSSLocationDispatcher(debugNavName, this);
        debugGNSSLocationDispatcher.beginReplayWith();
        // The raw-location overlay depends only on the debug setting, because shouldDebugPlayRoute
        // is always true at this point.
        if (DebugTools.isShowRawLocation(this)) {
            NavDataManager.initRoutePlayRawLocation(this, shouldDebugPlayRoute, getNavigationView());
        }
    }

    @Override
    public void hookNavigationReadied() {
        super.hookNavigationReadied();
        // The speech player is hooked only in live mode.
        if (shouldDebugPlayRoute) {
            return;
        }
        DebugHookVoiceUtil.hookSpeechPlayer(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NavDataManager.onNavigationFinish(this);
        // The dispatcher exists only in replay mode, hence the null check.
        if (debugGNSSLocationDispatcher != null) {
            debugGNSSLocationDispatcher.onDestroy();
        }
    }
}
