/*
 * Runs a WebView load under a deadline and gives TIMED_OUT when the deadline passes first.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.withTimeoutOrNull

internal object TimeoutHelper {
    suspend fun runWithTimeout(timeoutMillis: Long, block: suspend () -> LoadResult): LoadResult =
        withTimeoutOrNull(timeoutMillis) { block() } ?: LoadResult.TIMED_OUT
}
