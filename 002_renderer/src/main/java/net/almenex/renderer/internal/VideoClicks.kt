/*
 * A click-through URL, which may be null, and the list of click tracker URLs.
 */
package net.almenex.renderer.internal

class VideoClicks(
  @JvmField val clickThrough: String?,
  @JvmField val clickTrackers: List<String?>
)
