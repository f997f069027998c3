/*
 * Defines five risk levels, R0 to R4, whose ordinals run from zero to four.
 */
package ai.garvevel.navigation.core.offline

enum class ManeuverRisk { R0, R1, R2, R3, R4 }
