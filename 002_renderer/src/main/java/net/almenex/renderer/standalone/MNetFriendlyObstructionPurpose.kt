package net.almenex.renderer.standalone

/**
 * Purpose of a view excluded from a viewability calculation.
 */
enum class MNetFriendlyObstructionPurpose {
    /**
     * Sent with each FriendlyObstructionSpec to say why the view is excluded.
     */
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER,
}
