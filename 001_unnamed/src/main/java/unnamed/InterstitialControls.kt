package unnamed

/**
 * adBackgroundColor and closePosition compare as plain strings, so "#000" and "#000000" are not
 * equal.
 */
data class InterstitialControls(
    /**
     * Whether the back key may dismiss the ad.
     */
    val backButtonEnabled: Boolean,
    /**
     * Whether the ad closes once it finishes.
     */
    val closeAfterFinish: Boolean,
    /**
     * Background color behind the ad content.
     */
    val adBackgroundColor: String,
    /**
     * Close button icon size in dp.
     */
    val closeButtonIconSizeDp: Int,
    /**
     * Position of the close button.
     */
    val closePosition: String,
    /**
     * Skip-button reveal delay in ms.
     */
    val skipOffsetMs: Long,

    /* ------------------------------------------------------------------ */
    /*                          End Card                                  */
    /* ------------------------------------------------------------------ */
    /**
     * Whether an end card is shown for display creatives.
     */
    val endCardDisplayEnabled: Boolean,
    /**
     * Whether an end card is shown for video creatives.
     */
    val endCardVideoEnabled: Boolean,
    /**
     * Delay in ms before the end card is shown.
     */
    val endCardDisplayDelayTimerMs: Long,
    /**
     * Delay in ms before the end card can be closed.
     */
    val endCardCloseDelayTimerMs: Long,
) {
    /**
     * Combines all ten properties with the multiplier 31, so instances that are equal under equals
     * always hash the same. A property added to the constructor must be added here and in equals.
     * Int overflow wraps rather than throwing.
     */
    override fun hashCode(): Int {
        var result = backButtonEnabled.hashCode()
        result = 31 * result + closeAfterFinish.hashCode()
        result = 31 * result + adBackgroundColor.hashCode()
        result = 31 * result + closeButtonIconSizeDp.hashCode()
        result = 31 * result + closePosition.hashCode()
        result = 31 * result + skipOffsetMs.hashCode()
        result = 31 * result + endCardDisplayEnabled.hashCode()
        result = 31 * result + endCardVideoEnabled.hashCode()
        result = 31 * result + endCardDisplayDelayTimerMs.hashCode()
        result = 31 * result + endCardCloseDelayTimerMs.hashCode()
        return result
    }

    /**
     * Checks the same ten properties as hashCode. Any change here must be mirrored there.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InterstitialControls) return false
        if (backButtonEnabled != other.backButtonEnabled) return false
        if (closeAfterFinish != other.closeAfterFinish) return false
        if (adBackgroundColor != other.adBackgroundColor) return false
        if (closeButtonIconSizeDp != other.closeButtonIconSizeDp) return false
        if (closePosition != other.closePosition) return false
        if (skipOffsetMs != other.skipOffsetMs) return false
        if (endCardDisplayEnabled != other.endCardDisplayEnabled) return false
        if (endCardVideoEnabled != other.endCardVideoEnabled) return false
        if (endCardDisplayDelayTimerMs != other.endCardDisplayDelayTimerMs) return false
        if (endCardCloseDelayTimerMs != other.endCardCloseDelayTimerMs) return false
        return true
    }
}
