/*
 * Turns a click on its view into a cancel-navigation notice sent to the dispatcher, and does not
 * use the clicked view itself.
 */
package ai.garvevel.navigation.ui;

import android.view.View;

class CancelBtnClickListener implements View.OnClickListener {

  private final NavigationViewEventDispatcher dispatcher;

  CancelBtnClickListener(NavigationViewEventDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public void onClick(View view) {
    dispatcher.notifyCancelNavigation();
  }
}
