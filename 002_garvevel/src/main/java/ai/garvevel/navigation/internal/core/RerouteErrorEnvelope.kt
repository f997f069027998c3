/*
 * Holds a decoded reroute error: why the reroute ended, a short error code and an uninterpreted
 * details object.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.TerminationCause
import org.json.JSONObject

data class RerouteErrorEnvelope(
  val terminationCause: TerminationCause,
  val errorCode: String,
  val opaqueDetails: JSONObject,
) {
  override fun toString(): String =
    "NativeRerouteErrorEnvelope(terminationCause=$terminationCause, errorCode=$errorCode, opaqueDetails=$opaqueDetails)"

  companion object {
    /**
     * The parser requires a payload's top-level keys to equal this set exactly.
     */
    val REROUTE_ERROR_KEYS = setOf(
      "reroute_error_contract_version",
      "termination_cause",
      "error_code",
      "details",
    )
  }
}
