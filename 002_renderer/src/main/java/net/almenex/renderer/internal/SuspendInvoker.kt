/*
 * Wraps a suspending block so a caller can run it later and get its result.
 */
package net.almenex.renderer.internal

internal class SuspendInvoker(private val block: suspend () -> Any?) {
    suspend fun invokeSuspend(): Any? {
        return block()
    }
}
