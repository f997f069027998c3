/*
 * Wraps a failure code and message into a ReroutePrepareFailure, storing the message both in a
 * JSON detail object and as the failure's own message.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.FailureSourceDomain
import ai.garvevel.navigation.core.offline.ReroutePrepareFailure
import ai.garvevel.navigation.core.offline.TerminationCause

import org.json.JSONObject

object ReroutePrepareFailureFactory {

  fun createPrepareFailure(
      code: String,
      message: String,
  ): ReroutePrepareFailure {
    // The domain is always SDK_PREPARE with an ORDINARY termination cause, and the last two
    // descriptor fields are left null.
    val descriptor =
        FailureDescriptor(
            FailureSourceDomain.SDK_PREPARE,
            TerminationCause.ORDINARY,
            code,
            JSONObject().put("message", message),
            null,
            null,
        )
    return ReroutePrepareFailure(descriptor, message)
  }
}
