/*
 * A settings dialog for the location update interval, the fast interval, the minimum displacement
 * and a navigation-record switch. onCreate binds the views and listeners first, then loads the
 * stored values into them, so loading itself fires the listeners. Each slider move and switch
 * toggle is written at once to the "navigation_view_prefs" SharedPreferences. The confirm button
 * only dismisses the dialog.
 */
package ai.garvevel.navigation.debug.ui;

import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.data.NavDataManager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.slider.Slider;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class DebugNoticeDialog extends Dialog implements Slider.OnChangeListener {

    /**
     * Each slider is paired with a label. onValueChange tells the sliders apart by reference.
     */
    private Slider mDebugSkInterval;
    private Slider mDebugSkFastInterval;
    private Slider mDebugSkMinDisplace;
    private TextView mDebugTvInterval;
    private TextView mDebugTvFastInterval;
    private TextView mDebugTvMinDisplance;
    private Switch mCbRecordFlag;
    /**
     * Null until initData runs, and both the slider and switch listeners write through it.
     */
    SharedPreferences preferences;

    public DebugNoticeDialog(@NonNull Context context) {
        // The default constructor applies the round dialog style.
        this(context, R.style.custom_round_dialog);
    }

    public DebugNoticeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DebugNoticeDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_notice_dialog);
        initView();
        // initView has to come before initData because initData writes into the bound views. Since
        // the listeners are already attached, the loaded values pass through onValueChange and may
        // also trigger the switch listener.
        initData();
    }

    private void initView() {
        mDebugSkInterval = findViewById(R.id.debug_sk_interval);
        mDebugSkFastInterval = findViewById(R.id.debug_sk_fast_interval);
        mDebugSkMinDisplace = findViewById(R.id.debug_sk_min_displace);
        mDebugTvInterval = findViewById(R.id.debug_tv_interval);
        mDebugTvFastInterval = findViewById(R.id.debug_tv_fast_interval);
        mDebugTvMinDisplance = findViewById(R.id.debug_tv_min_displance);
        TextView mDebugConfirm = findViewById(R.id.debug_confirm);
        mCbRecordFlag = findViewById(R.id.debug_cb_record_flag);

        mDebugSkInterval.addOnChangeListener(this);
        mDebugSkFastInterval.addOnChangeListener(this);
        mDebugSkMinDisplace.addOnChangeListener(this);

        mDebugConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugNoticeDialog.this.dismiss();
            }
        });
        mCbRecordFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag and NavDataManager's record state are updated together on every
                // toggle.
                preferences.edit().putBoolean("key_debug_navigation_record", isChecked).apply();
                NavDataManager.changeRecordNavigationState(isChecked);
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void initData() {
        // Same file and keys as onValueChange. When a key is absent the defaults are 500, 500 and
        // 0.
        preferences = getContext().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        int interval = preferences.getInt("key_interval_update", 500);
        mDebugSkInterval.setValue(interval);
        // An int formatted with "%sms" reads "500ms", while onValueChange formats the float and
        // shows "500.0ms".
        mDebugTvInterval.setText(String.format("%sms", interval));
        int intervalFast = preferences.getInt("key_fast_interval", 500);
        mDebugSkFastInterval.setValue(intervalFast);
        mDebugTvFastInterval.setText(String.format("%sms", intervalFast));
        int distance = preferences.getInt("key_displacement_update", 0);
        mDebugSkMinDisplace.setValue(distance);
        mDebugTvMinDisplance.setText(String.format("%dm", distance));
        // If the stored flag differs from the switch's current state, setChecked fires the
        // listener above, which writes the flag back and calls
        // NavDataManager.changeRecordNavigationState.
        mCbRecordFlag.setChecked(preferences.getBoolean("key_debug_navigation_record", false));
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (null != window) {
            WindowManager windowManager = window.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Dialog width is 85% of the default display width, truncated. A 1080-pixel display,
            // for example, gives 918.
            lp.width = (int) (display.getWidth() * 0.85);
            getWindow().setAttributes(lp);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        if (slider == mDebugSkInterval) {
            preferences.edit().putInt("key_interval_update", ((int) value)).apply();
            mDebugTvInterval.setText(String.format("%sms", value));
        } else if (slider == mDebugSkFastInterval) {
            preferences.edit().putInt("key_fast_interval", ((int) value)).apply();
            mDebugTvFastInterval.setText(String.format("%sms", value));
        } else if (slider == mDebugSkMinDisplace) {
            preferences.edit().putInt("key_displacement_update", ((int) value)).apply();
            mDebugTvMinDisplance.setText(String.format("%s m", value));
        }

    }
}
