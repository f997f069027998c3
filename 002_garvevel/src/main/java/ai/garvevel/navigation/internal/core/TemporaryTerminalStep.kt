/*
 * Identifies a temporary terminal by its output step index and its coordinate, and always flags it
 * terminalOnly.
 */
package ai.garvevel.navigation.internal.core

internal data class TemporaryTerminalStep(
    val outputStepIndex: Int,
    val coordinate: LatLon
) {
    val terminalOnly = true

    // terminalOnly is constant, so it shows in toString and hashCode but is not compared in equals.
    override fun toString(): String =
        "TemporaryTerminalStep(outputStepIndex=$outputStepIndex, coordinate=$coordinate, terminalOnly=$terminalOnly)"

    /**
     * Mixes in the constant flag, so equal objects still hash equally.
     */
    override fun hashCode(): Int =
        (outputStepIndex.hashCode() * 31 + coordinate.hashCode()) * 31 + terminalOnly.hashCode()
}
