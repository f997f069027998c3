/*
 * Runs the navigation screen in one of two debug modes, chosen from the launch extras. Replay mode
 * installs a replay location engine, which also serves as the speed control, and adds a speed
 * label with up and down buttons over the map. In normal mode a settings dialog is shown, the base
 * ready callback waits until that dialog is dismissed, and the speech player is hooked. Both modes
 * start route data and voice hooks, and both report the finish to NavDataManager when the activity
 * is destroyed.
 */
package ai.garvevel.navigation.debug.ui;

import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.data.NavDataManager;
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
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

public class DebugGarvevelNavActivity extends GarvevelNavActivity {

    /**
     * Boolean extra; true selects replay mode. It is read only when the nav-name extra is also
     * present.
     */
    public static final String KEY_DEBUG_PLAY_ROUTE = "key_debug_play_route";

    /**
     * String extra naming the navigation that the replay engines load. If it is absent, the other
     * two extras are not read.
     */
    public static final String KEY_DEBUG_PLAY_ROUTE_NAV_NAME = "key_debug_play_route_nav_name";
    /**
     * Boolean extra; true makes the replay use imported data through the import engine instead of
     * the regular replay engine.
     */
    public static final String KEY_DEBUG_PLAY_FROM_IMPORT = "key_debug_play_from_import";

    private boolean shouldDebugPlayRoute = false;
    private boolean fromImportData = false;
    private String debugNavName;
    /**
     * Set only in replay mode, by hookOnNavigationReady. Otherwise it stays null, and the speed
     * buttons check for that before using it.
     */
    IDebugReplaySpeed iDebugReplaySpeed;
    /**
     * Null until addPlaySpeedTextView runs, and the button handlers also guard against that.
     */
    TextView playSpeedView;

    /**
     * With no extras, or without the nav-name key, this returns early. All three fields then keep
     * their defaults (normal mode, no import, null name), even if replay flags were sent.
     */
    public void initData() {
        final Bundle bundle = getIntent().getExtras();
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
        // Replay mode calls the base callback at once, while the other path defers it until the
        // dialog is dismissed.
        if (shouldDebugPlayRoute) {
            super.onNavigationReady(isRunning);
            // Returns the NavigationViewModel scoped to this activity, creating it through the
            // Android application factory if it does not exist yet.
            final NavigationViewModel model = new ViewModelProvider(this,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(
                            getApplication())).get(NavigationViewModel.class);

            if (fromImportData) {
                // For imported data, the route request is removed and removeOffRouteListener is
                // called with null. requireNonNull throws if the model holds no navigation yet.
                model.replayRemoveRouteRequest();
                ((GarvevelNav) Objects.requireNonNull(model.retrieveNavigation()))
                        .removeOffRouteListener(null);
            }
            // The bottom margins of these three views stack them in one column at the right edge.
            addPlaySpeedTextView();
            addUpSpeedView();
            addDownSpeedView();
            return;
        }
        // The base ready callback runs only on dismissal, whether by the confirm button or any
        // other way. NavDataManager gets the view model just before that.
        final DebugNoticeDialog debugNoticeDialog = new DebugNoticeDialog(this);
        debugNoticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                NavDataManager.initViewModel(DebugGarvevelNavActivity.this);
                DebugGarvevelNavActivity.super.onNavigationReady(isRunning);
            }
        });
        debugNoticeDialog.show();
    }

    private void addUpSpeedView() {
        final FloatingActionButton floatingActionButton = new FloatingActionButton(DebugGarvevelNavActivity.this);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(final View v) {
                if (iDebugReplaySpeed == null || playSpeedView == null) {
                    return;
                }
                // Shows the value returned by forward() with an x prefix; for example, a return of
                // 2 shows x2.
                playSpeedView.setText("x" + iDebugReplaySpeed.forward());
            }
        });
        floatingActionButton.setImageResource(android.R.drawable.arrow_up_float);
        final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin is the summary bottom sheet height plus 80dp, which puts this button
        // between the down button (16dp) and the label (142dp).
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, UiUtils.dp2Px(DebugGarvevelNavActivity.this, 16),
                getResources().getDimensionPixelSize(R.dimen.summary_bottomsheet_height) + UiUtils.dp2Px(DebugGarvevelNavActivity.this, 80));
        getNavigationView().addView(floatingActionButton, params);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void addDownSpeedView() {
        final FloatingActionButton floatingActionButton = new FloatingActionButton(DebugGarvevelNavActivity.this);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (iDebugReplaySpeed == null || playSpeedView == null) {
                    return;
                }
                // Same as the up button, but steps the speed with down().
                playSpeedView.setText("x" + iDebugReplaySpeed.down());
            }
        });
        floatingActionButton.setImageDrawable(getResources().getDrawable(android.R.drawable.arrow_down_float));
        final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Lowest of the three views, 16dp above the bottom sheet, with the same 16dp right margin
        // as the others.
        params.setMargins(0, 0, UiUtils.dp2Px(DebugGarvevelNavActivity.this, 16),
                getResources().getDimensionPixelSize(R.dimen.summary_bottomsheet_height) + UiUtils.dp2Px(DebugGarvevelNavActivity.this, 16));
        getNavigationView().addView(floatingActionButton, params);
    }

    private void addPlaySpeedTextView() {
        playSpeedView = new TextView(this);
        playSpeedView.setWidth(UiUtils.dp2Px(this, 56));
        playSpeedView.setHeight(UiUtils.dp2Px(this, 56));
        playSpeedView.setBackgroundResource(R.drawable.debug_shape_round_28);
        playSpeedView.setGravity(Gravity.CENTER);
        // The label starts at x1 and does not ask the engine for its speed until a button is
        // pressed.
        playSpeedView.setText("x1");
        final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // 142dp above the bottom sheet leaves room for the up button below it at 80dp.
        params.setMargins(0, 0, UiUtils.dp2Px(DebugGarvevelNavActivity.this, 16),
                getResources().getDimensionPixelSize(R.dimen.summary_bottomsheet_height) + UiUtils.dp2Px(DebugGarvevelNavActivity.this, 142));
        getNavigationView().addView(playSpeedView, params);
    }


    /**
     * This method is used to modify the config and inject data.
     *
     * @param viewConfigBuilder view config builder
     */
    @Override
    public void hookOnNavigationReady(final NavViewConfig.Builder viewConfigBuilder) {
        // The base config runs first, then route data and voice hooks start in both modes. Only
        // replay mode goes on to replace the location engine.
        super.hookOnNavigationReady(viewConfigBuilder);
        NavDataManager.startRoute();
        DebugHookVoiceUtil.startNavigation();
        if (!shouldDebugPlayRoute) {
            return;
        }
        if (fromImportData) {
            // The same engine object is both the builder's location engine and the speed control,
            // so the buttons act on the engine that feeds the replay.
            final DebugReplayImportRouteLocationEngine debugReplayImportRouteLocationEngine = new DebugReplayImportRouteLocationEngine(debugNavName, this);
            viewConfigBuilder.locationEngine(debugReplayImportRouteLocationEngine);
            iDebugReplaySpeed = debugReplayImportRouteLocationEngine;
        } else {
            final DebugReplayRouteLocationEngine debugReplayRouteLocationEngine = new DebugReplayRouteLocationEngine(debugNavName, this);
            viewConfigBuilder.locationEngine(debugReplayRouteLocationEngine);
            iDebugReplaySpeed = debugReplayRouteLocationEngine;
        }
    }

    /**
     * This method is used to inject data.
     */
    @Override
    public void hookNavigationReadied() {
        super.hookNavigationReadied();
        // Replay mode skips the speech hook.
        if (shouldDebugPlayRoute) {
            return;
        }
        DebugHookVoiceUtil.hookSpeechPlayer(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NavDataManager.onNavigationFinish(this);
    }
}
