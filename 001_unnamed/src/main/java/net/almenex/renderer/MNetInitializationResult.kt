/*
 * Closed result type for initialization: the singleton Success, or a Failure carrying the error
 * text.
 */
package net.almenex.renderer

sealed interface MNetInitializationResult {
    object Success : MNetInitializationResult
    data class Failure(val error: String) : MNetInitializationResult
}
