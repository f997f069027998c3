package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.FailureSourceDomain
import ai.garvevel.navigation.core.offline.NavigationException
import ai.garvevel.navigation.core.offline.TerminationCause
import org.json.JSONObject

/**
 * Failure descriptor: source domain, termination cause, error code, opaque details,
 * an optional numeric bridge code and an optional terminal exception.
 */
data class FailureDescriptor(
    val sourceDomain: FailureSourceDomain,
    val terminationCause: TerminationCause,
    val errorCode: String,
    val opaqueDetails: JSONObject,
    val bridgeNumericCode: Int?,
    val terminalException: NavigationException?,
)
