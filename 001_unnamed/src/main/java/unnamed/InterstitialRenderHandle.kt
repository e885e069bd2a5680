/*
 * Groups a rendered interstitial's view and key with callbacks for its lifecycle, CTA opening and
 * end-card impression, plus an optional default end card.
 */
package unnamed

import android.content.Context
import android.view.View
import net.almenex.renderer.adapter.DefaultEndCardSpec

data class InterstitialRenderHandle(
    val view: View,
    val key: String,
    val cleanup: () -> Unit,
    val pause: () -> Unit,
    val resume: () -> Unit,
    val controls: Map<String, Any?>,
    val isVideo: Boolean,
    val markDisplayed: () -> Unit,
    val defaultEndCard: DefaultEndCardSpec?,
    val openCtaUrl: (Context, String) -> Unit,
    val fireEndCardImpression: () -> Unit
)
