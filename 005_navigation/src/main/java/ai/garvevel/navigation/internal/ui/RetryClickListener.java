package ai.garvevel.navigation.internal.ui;

import android.view.View;

/**
 * Any click resets the summary through the controller.
 */
public final class RetryClickListener implements View.OnClickListener {

    public final SummaryStateController sc;

    public RetryClickListener(SummaryStateController sc) {
        this.sc = sc;
    }

    @Override
    public void onClick(View v) {
        sc.resetSummary();
    }
}
