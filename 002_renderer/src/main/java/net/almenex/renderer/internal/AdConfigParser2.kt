/*
 * Reads ad settings from a loosely typed map, falling back to defaults rather than failing when a
 * value has the wrong type.
 */
package net.almenex.renderer.internal

internal object AdConfigParser2 {
    /** Extract skip offset from ad map attributes. */
    fun parseSkipOffset(adMap: Map<String, Any?>): OffsetMillis? {
        // Any Number is truncated to Long, so 2500.9 becomes 2500; negative values and non-numbers
        // give null.
        val value = (adMap["skip_offset_timer_ms"] as? Number)?.toLong()
        return if (value != null && value >= 0) OffsetMillis(value) else null
    }

    /** True when the ad has a click-through URL and either the CTA is disabled or the click area is full-screen. */
    fun isCtaClickable(adMap: Map<String, Any?>, ad: RenderLinear): Boolean {
        val ctaEnabled = (adMap["cta_enabled"] as? Boolean) ?: true
        val clickAreaFs = adMap["cta_click_area"] == "fs"
        return ad.clickThroughUrl != null && (!ctaEnabled || clickAreaFs)
    }
}
