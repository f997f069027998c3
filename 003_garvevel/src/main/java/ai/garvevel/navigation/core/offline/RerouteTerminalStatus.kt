/*
 * Enumerates the four end states of a reroute attempt.
 */
package ai.garvevel.navigation.core.offline

enum class RerouteTerminalStatus { SUCCESS, FAILED, CANCELLED, SUPERSEDED }
