package net.almenex.renderer.adapter

import androidx.annotation.RestrictTo

/**
 * Parsed representation of a bid's end-card materials.
 *
 * [adm] holds the end-card markup; [ctaText]/[ctaUrl]/[image]/[title]/[body] are the
 * structured end-card fields; [adomain] is the advertiser domain.
 * [impTrackingUrls] and [viewTrackingUrls] hold the `ext.eventtrackers[]` URLs for
 * `event==1` (impression) and `event==4` (viewable) respectively.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class DefaultEndCardSpec(
    val adm: String? = null,
    val ctaText: String? = null,
    val ctaUrl: String? = null,
    val image: String? = null,
    val title: String? = null,
    val body: String? = null,
    val adomain: String? = null,
    val impTrackingUrls: List<String> = emptyList(),
    val viewTrackingUrls: List<String> = emptyList(),
)
