/*
 * Passes lifecycle events to a SummaryBottomSheet: only an ON_DESTROY event that is not an "any
 * event" call reaches unsubscribe, and all others return at once. When a logger is given, the call
 * runs only if the logger approves "unsubscribe".
 */
package ai.garvevel.navigation.ui.summary;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class SummaryBottomSheet_LifecycleAdapter implements GeneratedAdapter {
    public final SummaryBottomSheet summaryBottomSheet;

    public SummaryBottomSheet_LifecycleAdapter(SummaryBottomSheet summaryBottomSheet) {
        this.summaryBottomSheet = summaryBottomSheet;
    }

    public final void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny || event != Lifecycle.Event.ON_DESTROY) {
            return;
        }
        if (!hasLogger || logger.approveCall("unsubscribe", 1)) {
            summaryBottomSheet.unsubscribe();
        }

    }
}
