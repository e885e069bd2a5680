/*
 * VAST error codes the SDK reports in the [ERRORCODE] of error and tracking URLs.
 */
package net.almenex.renderer.internal

enum class CacheError(val code: Int) {
    /** The VAST tag could not be parsed (VAST 100, XML parsing error). */
    XML_PARSE_ERROR(100),

    /** A wrapper's VASTAdTagURI could not be fetched (VAST 301). */
    WRAPPER_FETCH_FAILED(301),

    /** The Linear has no media file that could be used (VAST 403). */
    NO_MEDIA_FILE(403),

    /** The media file could not be downloaded (VAST 401, file not found). */
    DOWNLOAD_FAILED(401),

    /** The player failed while showing the media file (VAST 405). */
    PLAYBACK_ERROR(405),

    /** Undefined error (VAST 900). */
    UNDEFINED(900),
}
