/*
 * Suspends until the deferred completes, then returns its value.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CompletableDeferred

internal suspend fun <T: Any> CompletableDeferred<T>.awaitDeferred(): T =
    await()
