/*
 * Turns a click on any view into a cancel-navigation callback on the dispatcher's navigation
 * listener.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewEventDispatcher;
import ai.garvevel.navigation.ui.listeners.NavigationListener;

import android.view.View;

public final class CancelNavigationClickListener2 implements View.OnClickListener {
   public final NavigationViewEventDispatcher dispatcher;

   public CancelNavigationClickListener2(NavigationViewEventDispatcher dispatcher) {
      this.dispatcher = dispatcher;
   }

   @Override
   public final void onClick(View view) {
      // The listener is read at click time, not at construction, so a listener attached to the
      // dispatcher later is still reached. With none set, the click does nothing.
      NavigationListener listener = dispatcher.navigationListener;
      if (listener != null) {
         listener.onCancelNavigation();
      }

   }
}
