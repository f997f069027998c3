/*
 * Map camera callback whose finish and cancel handlers do nothing.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.core.GarvevelMap;

public final class NoOpCancelableCallback implements GarvevelMap.CancelableCallback {
    public final void onFinish() {}

    public final void onCancel() {}
}
