/*
 * A plain container that inflates nav_speedometer_layout into itself and adds no logic, listeners
 * or state.
 */
package ai.garvevel.navigation.ui.view;

import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class SpeedometerView extends ConstraintLayout {

    public SpeedometerView(@NonNull Context context) {
        this(context, null);
    }

    public SpeedometerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(@NonNull Context context) {
        // Inflates with this view as the parent, so the layout's contents become this view's
        // children.
        LayoutInflater.from(context).inflate(R.layout.nav_speedometer_layout, this);

    }
}
