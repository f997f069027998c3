/*
 * Click handler that dismisses the owner's dialog. Then, if an arrival callback is set, it asks
 * the navigation view controller to remove that callback's leg index.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewController;

import android.app.Dialog;
import android.view.View;

public final class RemoveLegClickListener2 implements View.OnClickListener {

    public final ManualArriveDialogHolder owner;

    @Override
    public final void onClick(View v) {
        ((Dialog) owner.dialog).dismiss();
        RemoveLegClickListener callback = owner.arriveCallback;
        // Without a callback, the click only closes the dialog.
        if (callback != null) {

            ((NavigationViewController) callback.owner.navigationView).onRemoveLegClicked(callback.legIndex);
        }
    }

    public RemoveLegClickListener2(ManualArriveDialogHolder owner) {
        this.owner = owner;
    }

}
