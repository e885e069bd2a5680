/*
 * Outcome of loading ad HTML into a WebView under a timeout: the page finished, the load failed,
 * or the timeout ran out first.
 */
package net.almenex.renderer.internal

enum class LoadResult {
    LOADED,
    FAILED,
    TIMED_OUT,
}
