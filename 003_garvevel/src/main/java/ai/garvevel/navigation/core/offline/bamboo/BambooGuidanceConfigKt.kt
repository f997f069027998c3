/*
 * Keeps the old name BambooOptions as a deprecated alias for BambooGuidanceConfig.
 */
@file:JvmName("BambooGuidanceConfigKt")

package ai.garvevel.navigation.core.offline.bamboo

import kotlin.ReplaceWith

@Deprecated(
    message = "Use BambooGuidanceConfig",
    replaceWith = ReplaceWith("BambooGuidanceConfig"),
)
typealias BambooOptions = BambooGuidanceConfig
