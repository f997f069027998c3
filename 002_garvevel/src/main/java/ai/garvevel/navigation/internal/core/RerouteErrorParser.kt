/*
 * Parses a reroute error JSON string into a RerouteErrorEnvelope, returning null instead of
 * throwing when the input is blank, larger than 256 KiB in UTF-8, or breaks any contract rule.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.TerminationCause
import org.json.JSONArray
import org.json.JSONObject

object RerouteErrorParser {

    fun parseRerouteError(s: String?): RerouteErrorEnvelope? {
        if (s.isNullOrBlank()) return null
        if (s.toByteArray(Charsets.UTF_8).size > 256 * 1024) return null
        return try {
            val obj = JSONObject(s)
            // Top-level keys must match the expected set exactly; any extra or missing key fails.
            require(obj.keys().asSequence().toSet() == RerouteErrorEnvelope.REROUTE_ERROR_KEYS)
            require(obj.getInt("reroute_error_contract_version") == 2)
            val termination = when (obj.getString("termination_cause")) {
                "cancelled" -> TerminationCause.CANCELLED
                "ordinary" -> TerminationCause.ORDINARY
                "deadline_exceeded" -> TerminationCause.DEADLINE_EXCEEDED
                else -> error("unknown termination_cause")
            }
            val errorCode = obj.getString("error_code")
            require(errorCode.isNotBlank() && errorCode.length <= 128)
            val details = obj.getJSONObject("details")
            require(nestingDepth(details) <= 16)
            RerouteErrorEnvelope(termination, errorCode, details)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Scalars count as one level, so {"a":{"b":1}} gives 1+(1+1)=3 and an empty object gives 1.
     */
    private fun nestingDepth(value: Any?): Int = when (value) {
        is JSONObject -> 1 + value.keys().asSequence().map { nestingDepth(value.opt(it)) }.maxOrNull().orZero()
        is JSONArray -> 1 + (0 until value.length()).map { nestingDepth(value.opt(it)) }.maxOrNull().orZero()
        else -> 1
    }

    private fun Int?.orZero(): Int = this ?: 0
}
