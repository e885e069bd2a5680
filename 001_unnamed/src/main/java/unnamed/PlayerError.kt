/*
 * Immutable value pairing two integer codes, what and extra, with a message and an undefined flag.
 */
package unnamed

data class PlayerError(
    val what: Int,
    val extra: Int,
    val message: String,
    val isUndefined: Boolean,
)
