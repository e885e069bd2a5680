/*
 * Immutable pair of a sampling rate and an optional map of extra log fields.
 */
package unnamed

data class LogConfig(
    val samplingRate: Int,
    val extras: Map<String, Any?>?
)
