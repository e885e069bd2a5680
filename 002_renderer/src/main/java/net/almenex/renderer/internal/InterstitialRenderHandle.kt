package net.almenex.renderer.internal

import android.content.Context
import android.view.View
import net.almenex.renderer.adapter.DefaultEndCardSpec

/**
 * Result of a single interstitial creative render. [cleanup] releases the creative's
 * resources; [pause] / [resume] control its playback. [defaultEndCard] is null when no
 * default end card is available.
 */
data class InterstitialRenderHandle(
    val view: View,
    val key: String,
    val cleanup: () -> Unit,
    val pause: () -> Unit,
    val resume: () -> Unit,
    val controls: Map<String, Any?>,
    val isVideo: Boolean,
    val isRewarded: Boolean,
    val markDisplayed: () -> Unit,
    val defaultEndCard: DefaultEndCardSpec?,
    val openCtaUrl: (Context, String) -> Unit,
    val fireEndCardImpression: (View) -> Unit,
)
