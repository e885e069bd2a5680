/*
 * Holds exactly one VastAdData value as an AdUnit subtype.
 */
package unnamed

internal class InlineAdWrapper(val inline: VastAdData) : AdUnit()
