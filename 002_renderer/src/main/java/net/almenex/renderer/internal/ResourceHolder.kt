/*
 * Something that owns resources and releases them in cleanup.
 */
package net.almenex.renderer.internal

internal interface ResourceHolder {
    fun cleanup()
}
