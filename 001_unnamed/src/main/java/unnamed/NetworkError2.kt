package unnamed

/**
 * Equality and hashCode use cause and elapsedMs; only toString is replaced.
 */
internal data class NetworkError2(val cause: String, val elapsedMs: Long) : RenderError() {
    // Reported under the NetworkError label.
    override fun toString(): String = "NetworkError(cause=$cause, elapsedMs=$elapsedMs)"
}
