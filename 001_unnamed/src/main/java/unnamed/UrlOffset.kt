/*
 * Pairs a URL with a TrackingOffset; it holds no logic.
 */
package unnamed

internal class UrlOffset(val url: String, val offset: TrackingOffset)
