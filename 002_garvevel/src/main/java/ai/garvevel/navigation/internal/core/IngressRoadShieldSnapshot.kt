/*
 * Immutable road shield data for one step, with image URL and label each optional.
 */
package ai.garvevel.navigation.internal.core

internal data class IngressRoadShieldSnapshot(
    val imageUrl: String?,
    val label: String?
)
