/*
 * Dialog for tuning location update settings before debug navigation starts. Three sliders edit
 * the update interval, the fast interval and the minimum displacement, and a switch toggles
 * navigation recording. Every change is written at once to the navigation_view_prefs
 * SharedPreferences, and the switch also notifies NavDataManager. onCreate inflates the layout,
 * wires the listeners, then loads the stored values, and show widens the window to 85% of the
 * display.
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
public class DebugNoticeDialog
        extends Dialog implements Slider.OnChangeListener
{

    private Slider mDebugSkInterval;
    private Slider mDebugSkFastInterval;
    private Slider mDebugSkMinDisplace;
    private TextView mDebugTvInterval;
    private TextView mDebugTvFastInterval;
    private TextView mDebugTvMinDisplance;
    private Switch mCbRecordFlag;
    SharedPreferences preferences;

    /**
     * Uses the custom_round_dialog style.
     */
    public DebugNoticeDialog(@NonNull Context context)
    {
        this(context, R.style.custom_round_dialog);
    }

    public DebugNoticeDialog(@NonNull Context context, int themeResId)
    {
        super(context, themeResId);
    }

    protected DebugNoticeDialog(@NonNull Context context,
                                boolean cancelable,
                                @Nullable DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_notice_dialog);
        initView();
        initData();
    }

    private void initView()
    {
        mDebugSkInterval = findViewById(R.id.debug_sk_interval);
        mDebugSkFastInterval = findViewById(R.id.debug_sk_fast_interval);
        mDebugSkMinDisplace = findViewById(R.id.debug_sk_min_displace);
        mDebugTvInterval = findViewById(R.id.debug_tv_interval);
        mDebugTvFastInterval = findViewById(R.id.debug_tv_fast_interval);
        mDebugTvMinDisplance = findViewById(R.id.debug_tv_min_displance);
        // Confirm only dismisses the dialog. Values are already saved as they change, and the
        // activity's dismiss listener continues from there.
        TextView mDebugConfirm = findViewById(R.id.debug_confirm);
        mCbRecordFlag = findViewById(R.id.debug_cb_record_flag);

        mDebugSkInterval.addOnChangeListener(this);
        mDebugSkFastInterval.addOnChangeListener(this);
        mDebugSkMinDisplace.addOnChangeListener(this);
        mDebugConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        mCbRecordFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Saves the flag and informs NavDataManager right away, so recording follows the
                // switch without waiting for confirm.
                preferences.edit().putBoolean("key_debug_navigation_record", isChecked).apply();
                NavDataManager.changeRecordNavigationState(isChecked);
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void initData()
    {
        // Assigned before any slider value is set, because the change listeners attached in
        // initView write through preferences.
        preferences = getContext().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        // Defaults are 500ms for both intervals, 0m for displacement, and recording off. Each
        // stored value must fit the slider's range and step from the layout, or Slider rejects it.
        int interval = preferences.getInt("key_interval_update", 500);
        mDebugSkInterval.setValue(interval);
        mDebugTvInterval.setText(String.format("%sms", interval));

        int intervalFast = preferences.getInt("key_fast_interval", 500);
        mDebugSkFastInterval.setValue(intervalFast);
        mDebugTvFastInterval.setText(String.format("%sms", intervalFast));

        int distance = preferences.getInt("key_displacement_update", 0);
        mDebugSkMinDisplace.setValue(distance);
        mDebugTvMinDisplance.setText(String.format("%dm", distance));

        // If the stored flag is true, this change fires the switch listener, which saves the flag
        // again and calls changeRecordNavigationState(true).
        mCbRecordFlag.setChecked(preferences.getBoolean("key_debug_navigation_record", false));
    }

    @Override
    public void show()
    {
        super.show();
        // The width is set after super.show(); for example, a 1080px-wide display gives a
        // 918px-wide dialog.
        Window mWindow = getWindow();
        if (mWindow != null)
        {
            WindowManager windowManager = mWindow.getWindowManager();
            Display d = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = (int) (d.getWidth() * 0.85); // 0.85 是宽度比例
            getWindow().setAttributes(lp);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser)
    {
        // One listener serves all three sliders, so the slider is matched by identity. The stored
        // value is the float truncated to an int, while the label prints the float itself, so 500
        // shows as 500.0ms rather than the 500ms that initData writes.
        if (slider == mDebugSkInterval)
        {
            preferences.edit().putInt("key_interval_update", (int) value).apply();
            mDebugTvInterval.setText(String.format("%sms", value));
        } else if (slider == mDebugSkFastInterval)
        {
            preferences.edit().putInt("key_fast_interval", (int) value).apply();

            mDebugTvFastInterval.setText(String.format("%sms", value));
        } else if (slider == mDebugSkMinDisplace)
        {
            preferences.edit().putInt("key_displacement_update", (int) value).apply();
            // Displacement follows the same pattern, with a space in its label, for example 5.0 m.
            mDebugTvMinDisplance.setText(String.format("%s m", value));
        }
    }
}
