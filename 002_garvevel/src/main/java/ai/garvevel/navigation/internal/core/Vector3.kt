/*
 * Three-component vector with dot and right-handed cross products, used here for unit-sphere
 * geometry.
 */
package ai.garvevel.navigation.internal.core

internal data class Vector3(val x: Double, val y: Double, val z: Double) {
    fun dot(other: Vector3): Double = x * other.x + y * other.y + z * other.z

    fun cross(other: Vector3): Vector3 = Vector3(
        y * other.z - z * other.y,
        z * other.x - x * other.z,
        x * other.y - y * other.x,
    )
}
