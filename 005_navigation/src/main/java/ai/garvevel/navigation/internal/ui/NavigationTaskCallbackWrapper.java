package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.NBNavigationTaskCallback;

/**
 * Forwards errors to the wrapped callback and reports success without a result.
 */
public final class NavigationTaskCallbackWrapper implements NBNavigationTaskCallback<Void> {

  public final NBNavigationTaskCallback<Void> delegate;

  public NavigationTaskCallbackWrapper(NBNavigationTaskCallback<Void> delegate) {
    this.delegate = delegate;
  }

  /**
   * The delegate always receives null, whatever result arrives here.
   */
  @Override
  public final void onSuccess(Void result) {
    delegate.onSuccess(null);
  }

  /**
   * Errors pass through unchanged.
   */
  @Override
  public final void onError(Throwable throwable) {
    delegate.onError(throwable);
  }
}
