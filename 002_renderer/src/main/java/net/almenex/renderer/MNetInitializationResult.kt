/*
 * Represents an initialize outcome as the Success singleton or a Failure carrying its error text.
 */
package net.almenex.renderer

/**
 * Value-only outcome of an `MNetSDK.initialize` attempt.
 */
sealed interface MNetInitializationResult {
    object Success : MNetInitializationResult
    data class Failure(val error: String) : MNetInitializationResult
}
