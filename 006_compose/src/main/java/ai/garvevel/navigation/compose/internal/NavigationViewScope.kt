/*
 * Empty scope object; its marker annotation blocks implicit outer receivers in nested lambdas.
 */
package ai.garvevel.navigation.compose.internal

import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.runtime.Immutable

@LayoutScopeMarker
@Immutable
object NavigationViewScope {
}
