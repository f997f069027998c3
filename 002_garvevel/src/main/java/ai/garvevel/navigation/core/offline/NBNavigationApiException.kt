/*
 * Unchecked exception that wraps an NBNavigationError and builds its message once, from the
 * error's code, the optional cause code, that cause code's known description and the error text.
 */
package ai.garvevel.navigation.core.offline

/**
 * Offline API exception.
 */
class NBNavigationApiException @JvmOverloads constructor(
    val error: NBNavigationError,
    cause: Throwable? = null
) : RuntimeException(buildMessage(error), cause) {
    /**
     * buildMessage lives in the companion because it runs as the superclass constructor argument,
     * before any instance exists.
     */
    companion object {
        /**
         * With causeCode "timeout", the message gains ", causeCode=timeout, causeReason=Request
         * timed out before completion.". A null causeCode drops both parts. An unregistered
         * causeCode keeps causeCode but drops causeReason. The message text always comes last.
         */
        private fun buildMessage(e: NBNavigationError): String {
            return buildString {
                append("NBNavigationApiException(code=")
                append(e.code)
                e.causeCode?.let {
                    append(", causeCode=")
                    append(it)
                }
                NBNavigationCauseCodes.description(e.causeCode)?.let {
                    append(", causeReason=")
                    append(it)
                }
                append(", message=")
                append(e.message)
                append(")")
            }
        }
    }
}
