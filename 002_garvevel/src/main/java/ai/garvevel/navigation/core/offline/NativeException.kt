package ai.garvevel.navigation.core.offline

import kotlin.jvm.JvmField

/**
 * Exception thrown when native code returns an error.
 */
class NativeException(
	@JvmField val errorCode: Int,
	@JvmField val errorJson: String?
) : Exception(errorJson ?: "Native error (code=$errorCode)")
