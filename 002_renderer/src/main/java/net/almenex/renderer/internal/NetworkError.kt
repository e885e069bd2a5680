/*
 * Result type describing a network failure by its cause text and elapsed milliseconds.
 */
package net.almenex.renderer.internal

data class NetworkError(val cause: String, val elapsedMs: Long) : AdRendererBase()
