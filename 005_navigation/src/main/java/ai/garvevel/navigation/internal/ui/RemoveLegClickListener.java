/*
 * Forwards a click to the navigation view controller's remove-leg handler with a leg index fixed
 * at construction.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewController;

import android.view.View;

/**
 * The owner's navigation view must be a NavigationViewController, or the cast in onClick throws.
 */
public final class RemoveLegClickListener implements View.OnClickListener {
    public final SummaryStateController owner;
    public final int legIndex;

    public RemoveLegClickListener(SummaryStateController owner, int legIndex) {
        this.owner = owner;
        this.legIndex = legIndex;
    }

    @Override
    public final void onClick(View v) {
        ((NavigationViewController) owner.navigationView).onRemoveLegClicked(legIndex);
    }
}
