/*
 * Fans a single click out to every listener in the set; a HashSet keeps no call order and ignores
 * duplicates.
 */
package ai.garvevel.navigation.internal.ui;

import android.view.View;

import java.util.HashSet;

public final class MultiClickListener implements View.OnClickListener {
  public final HashSet<View.OnClickListener> listeners = new HashSet<>();

  @Override
  public final void onClick(View v) {
    for (View.OnClickListener listen : listeners) listen.onClick(v);
  }
}
