/*
 * Click listener that closes the dialog held in a ManualArriveDialogHolder, reading and casting
 * the holder's dialog field anew on each click.
 */
package ai.garvevel.navigation.internal.ui;

import android.app.Dialog;
import android.view.View;

public final class DismissDialogListener implements View.OnClickListener {

  public final ManualArriveDialogHolder dialogHolder;

  public DismissDialogListener(ManualArriveDialogHolder dialogHolder) {
    this.dialogHolder = dialogHolder;
  }

  @Override
  public void onClick(View v) {
    ((Dialog) dialogHolder.dialog).dismiss();
  }
}
