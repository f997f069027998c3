/*
 * Carries one progress report from a native routing operation as five plain numeric fields, with
 * value-based equality and a readable toString. Instances are built through a static factory whose
 * arguments map one to one onto the constructor.
 */
package ai.garvevel.navigation.core.offline

import kotlin.jvm.JvmStatic

internal class NativeRoutingProgress(
    val operation: Int,
    val phaseOrdinal: Int,
    val nativeElapsedMs: Long,
    val sequence: Int,
    val attemptIndex: Int,
) {
    companion object {
        /**
         * JvmStatic makes fromNative a real static method on NativeRoutingProgress, so it can be
         * called without going through the Companion instance.
         */
        @JvmStatic
        fun fromNative(
            operation: Int,
            phaseOrdinal: Int,
            nativeElapsedMs: Long,
            sequence: Int,
            attemptIndex: Int,
        ): NativeRoutingProgress {
            return NativeRoutingProgress(
                operation = operation,
                phaseOrdinal = phaseOrdinal,
                nativeElapsedMs = nativeElapsedMs,
                sequence = sequence,
                attemptIndex = attemptIndex
            )
        }
    }

    override fun toString() = "NativeRoutingProgress(operation=$operation, " +
    "phaseOrdinal=$phaseOrdinal, nativeElapsedMs=$nativeElapsedMs, " +
    "sequence=$sequence, attemptIndex=$attemptIndex)"

    /**
     * This covers the same five fields as equals, keeping equal reports in the same hash bucket.
     */
    override fun hashCode(): Int {
        var result = operation.hashCode()
        result = 31 * result + phaseOrdinal.hashCode()
        result = 31 * result + nativeElapsedMs.hashCode()
        result = 31 * result + sequence.hashCode()
        result = 31 * result + attemptIndex.hashCode()
        return result
    }

    /**
     * Two reports are equal only when all five values match, including the elapsed time and
     * sequence.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NativeRoutingProgress) return false
        return operation == other.operation &&
            phaseOrdinal == other.phaseOrdinal &&
            nativeElapsedMs == other.nativeElapsedMs &&
            sequence == other.sequence &&
            attemptIndex == other.attemptIndex
    }
}
