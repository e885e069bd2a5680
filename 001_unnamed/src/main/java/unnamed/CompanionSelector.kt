/*
 * Picks the best companion and the best icon from the candidates and packs the resource and
 * tracking URLs into result objects. It returns null when no candidate qualifies.
 */
package unnamed

import kotlin.collections.first

internal object CompanionSelector {
    fun selectCompanion(screenData: ScreenSize, companions: List<IconData>): CompanionAd? {
        // Only candidates with a null or blank name and at least one resource remain, and the
        // screen size drives their ordering.
        val best = companions.filterNot { it.name?.isNotBlank() == true || it.resources.isEmpty() }
            .sortedWith(PairOrderComparator(screenData.widthPx, screenData.heightPx)).firstOrNull() ?: return null
        // The filter above guarantees resources is non-empty, so first() cannot throw.
        val resource = best.resources.sortedWith(slotComparator).first()
        val mainResource = best.resource
        val clickThroughUrl = mainResource?.clickThroughUrl
        val clickTrackingUrls = mainResource?.clickTrackingUrls ?: emptyList()
        val creativeViewTrackingUrls = best.creativeViewTrackingList.map { it.url }
        return CompanionAd(resource, clickThroughUrl, clickTrackingUrls, creativeViewTrackingUrls)
    }

    fun selectIcon(icons: List<ViewTrackingInfo>): IconSelection? {
        // Icons with a non-blank adId are dropped.
        val best = icons.filter { it.adId?.isNotBlank() != true }.sortedWith(bidComparator).firstOrNull() ?: return null
        return IconSelection(best.adResource, best.trackingEvent?.clickTrackingUrls ?: emptyList(), best.viewTrackingUrls)
    }
}
