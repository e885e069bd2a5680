/*
 * VAST error codes the SDK reports in the [ERRORCODE] of error and tracking URLs.
 */
package net.almenex.renderer.internal

enum class CacheError(val code: Int) {
    /** The media file could not be downloaded (VAST 401, file not found). */
    DOWNLOAD_FAILED(401),

    /** The player failed while showing the media file (VAST 405). */
    PLAYBACK_ERROR(405),

    /** Undefined error (VAST 900). */
    UNDEFINED(900),
}
