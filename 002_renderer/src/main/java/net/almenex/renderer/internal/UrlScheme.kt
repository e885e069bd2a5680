/*
 * The group a URL's scheme falls into, as UrlSchemeRouter.classifyScheme sorts it: web, native
 * app, rejected, or none of these.
 */
package net.almenex.renderer.internal

internal enum class UrlScheme {
    HTTP,
    NATIVE,
    REJECTED,
    UNKNOWN,
}
