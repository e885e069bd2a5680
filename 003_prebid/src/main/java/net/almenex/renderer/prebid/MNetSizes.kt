package net.almenex.renderer.prebid

import net.almenex.adsdk.prebid.mobile.AdSize

/**
 * Standard ad sizes for the Prebid plugin transport.
 */
object MNetSizes {
    /** Standard 320x50 mobile banner. */
    @JvmField val BANNER_320x50: AdSize = AdSize(320, 50)

    /** Smaller 300x50 mobile banner. */
    @JvmField val BANNER_300x50: AdSize = AdSize(300, 50)

    /** Medium Rectangle - 300x250. */
    @JvmField val MREC_300x250: AdSize = AdSize(300, 250)
}
