/*
 * Kind of creative found in the ad markup: VAST XML, MRAID, or static HTML.
 */
package net.almenex.renderer.internal

enum class AdType {
    STATIC,
    MRAID,
    VAST,
}
