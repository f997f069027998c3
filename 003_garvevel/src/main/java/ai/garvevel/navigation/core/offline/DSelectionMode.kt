/*
 * Lists seven selection modes with wire strings; the first three reuse DSelectionKind's wire
 * values, and unlike that enum this one has no parser.
 */
package ai.garvevel.navigation.core.offline

enum class DSelectionMode(val wireValue: String) {
    LEG_END("leg_end"),
    COMPLETE_BOUNDARY("complete_boundary"),
    IN_STEP_BOUNDARY("in_step_boundary"),
    GUIDANCE_SAFE_BOUNDARY("guidance_safe_boundary"),
    GUIDANCE_RECOVERABLE_R1("guidance_recoverable_r1"),
    GUIDANCE_RECOVERABLE_R2("guidance_recoverable_r2"),
    GUIDANCE_RECOVERABLE_R3("guidance_recoverable_r3");

    /**
     * True only for R1, R2 and R3; GUIDANCE_SAFE_BOUNDARY and the three boundary modes all return
     * false.
     */
    val isRecoverable: Boolean
        get() = this == GUIDANCE_RECOVERABLE_R1 ||
            this == GUIDANCE_RECOVERABLE_R2 ||
            this == GUIDANCE_RECOVERABLE_R3
}
