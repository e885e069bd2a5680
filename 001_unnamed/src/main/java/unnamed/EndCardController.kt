/*
 * Replaces an interstitial's primary creative with an end card built from an optional
 * DefaultEndCardSpec. swapToEndCard removes and releases the primary view. It then stacks the end
 * card creative and a control overlay in a new full-size container at index 0 of the root, and
 * fires the impression beacons. Clicks from the creative's markup and from the overlay's CTA both
 * go to onCtaClick. The swap happens at most once, and later calls return DISMISS.
 */
package unnamed

import android.view.View
import android.widget.FrameLayout

import net.almenex.renderer.adapter.DefaultEndCardSpec
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetInterstitialActivity

class EndCardController(
    private val context: MNetInterstitialActivity,
    private val rootContainer: FrameLayout,
    private val spec: DefaultEndCardSpec?,
    private val endCardEnabled: Boolean,
    private val controls: LinkedHashMap<String, String>,
    private val onCtaClick: (String) -> Unit,
    private val fireImpressionBeacons: () -> Unit,
    private val releasePrimary: () -> Unit,
    onFinalDismiss: () -> Unit,
) {

    /**
     * Set by the host; when it is null at swap time, no view is removed and releasePrimary is not
     * called.
     */
    var primaryView: View? = null
    private var endCardCreative: EndCardView? = null
    private var activeCreative: EndCardView? = null

    /**
     * Swaps the primary creative for the end card.
     */
    fun swapToEndCard(): EndCardAction {
        if (!endCardEnabled) return EndCardAction.DISMISS
        // A non-null activeCreative means the end card is already installed, so a second call
        // dismisses instead of swapping again.
        if (activeCreative != null) return EndCardAction.DISMISS

        val creative = endCardCreative ?: buildEndCardCreative()
        endCardCreative = null

        MNetLogger.i(TAG, "Swapping primary creative for end card")

        // Release old creative
        primaryView?.let { old ->
            rootContainer.removeView(old)
            releasePrimary()
        }
        primaryView = null

        // Install end card
        activeCreative = creative
        val container = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            addView(creative)
            addView(createEndCardView())
        }
        // Index 0 places the end card beneath any views already in the root, so those views are
        // drawn above it.
        rootContainer.addView(container, 0)

        fireImpressionBeacons()
        return EndCardAction.SWAPPED_TO_ENDCARD
    }

    private fun buildEndCardCreative(): EndCardView {
        val specAdomain = spec?.adomain ?: ""
        val specCtaUrl = spec?.ctaUrl ?: ""
        // Missing spec values become empty macro strings, except the CTA text, which defaults to
        // "Learn More".
        val specCtaText = spec?.ctaText ?: "Learn More"
        val specImage = spec?.image ?: ""
        val specTitle = spec?.title ?: ""
        val specBody = spec?.body ?: ""

        val macros = mapOf(
            "{adomain}" to specAdomain,
            "{cta_url}" to specCtaUrl,
            "{cta_text}" to specCtaText,
            "{image}" to specImage,
            "{title}" to specTitle,
            "{body}" to specBody,
        )

        val viewTrackingUrls = spec?.viewTrackingUrls ?: emptyList()
        val cta = spec?.ctaUrl?.takeIf { it.isNotBlank() }

        // A null or blank adm selects DefaultAdMarkup; otherwise the given markup gets the same
        // macros, click URL and tracking URLs. cta is null when ctaUrl is blank.
        val markup = when (val adMarkup = spec?.adm?.takeIf { it.isNotBlank() }) {
            null -> DefaultAdMarkup(
                macros = macros,
                clickUrl = cta,
                viewTrackingUrls = viewTrackingUrls,
            )
            else -> AdMarkup(
                adMarkup = adMarkup,
                macros = macros,
                clickUrl = cta,
                viewTrackingUrls = viewTrackingUrls,
            )
        }

        return EndCardView(context, markup) { url -> handleUrlClick(url) }
    }

    private fun createEndCardView(): AdOverlayView =
        AdOverlayView(
            context = context,
            controls = controls,
            isEndCard = true,
            onCtaClick = ::handleCtaClick,
        )

    private fun handleUrlClick(url: String) {
        if (url.isNotBlank()) onCtaClick(url)
        else MNetLogger.d(TAG, "End card click ignored — blank URL")
    }

    private fun handleCtaClick() {
        // Overlay CTA clicks are dropped when there is no spec or ctaUrl is null; a blank ctaUrl
        // is still passed on here, unlike in handleUrlClick.
        spec?.ctaUrl?.let { onCtaClick(it) }
    }

    private companion object {
        const val TAG = "EndCardController"
    }
}
