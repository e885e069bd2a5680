/*
 * Pairs a description string with an enabled flag as an AdEvent subtype.
 */
package unnamed

internal class DescribedFlag(val description: String, val enabled: Boolean) : AdEvent()
