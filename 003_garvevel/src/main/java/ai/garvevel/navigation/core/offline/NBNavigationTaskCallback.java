/*
 * Completion callback for offline tasks, receiving either a possibly null result or a non-null
 * error.
 */
package ai.garvevel.navigation.core.offline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface NBNavigationTaskCallback<T> {

  void onSuccess(@Nullable T result);

  void onError(@NonNull Throwable throwable);
}
