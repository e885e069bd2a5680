/*
 * Error handed to MNetAdCallbacks.onAdFailed: a Code saying what went wrong, a message, and the
 * Throwable behind it when there is one.
 */
package net.almenex.renderer

class MNetAdError @JvmOverloads constructor(
    val code: Code,
    val message: String,
    val cause: Throwable? = null,
) {
    enum class Code {
        UNKNOWN,
        NOT_INITIALIZED,
        INVALID_AD_MARKUP,
        RENDER_TIMEOUT,
        WEBVIEW_ERROR,
        VAST_PARSE_ERROR,
        VAST_NO_MEDIA_FILE,
        VAST_PLAYBACK_ERROR,
    }

    override fun toString(): String = "MNetAdError(code=$code, message=$message)"
}
