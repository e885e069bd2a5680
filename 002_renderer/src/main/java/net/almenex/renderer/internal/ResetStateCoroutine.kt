/*
 * Because the reset runs under the gate's mutex, code that also locks that mutex sees both fields
 * cleared together.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.sync.withLock

/**
 * Clears the cached user id state of [target] while holding its mutex.
 */
internal class ResetStateCoroutine(private val target: ConsentGate) {

    suspend fun run() {
        target.mutex.withLock {
            target.userIdLoaded = false
            target.cachedUserId = null
        }
    }
}
