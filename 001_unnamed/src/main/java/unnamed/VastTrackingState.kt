/*
 * Fires VAST progress tracking URLs as playback advances. The constructor splits URLs into two
 * lists, each sorted with its own comparator. One holds start, creativeView and absolute-offset
 * events, keyed by milliseconds. The other holds quartile, complete and percent-offset events,
 * keyed by percent. trackProgress walks each list from a saved index, sends every URL whose
 * threshold has been reached through vastTracker, and moves the index past them, so no event is
 * sent twice. Error, click, pause, resume and skip URLs are only held as fields here.
 */
package unnamed

class VastTrackingState(
    impressionUrls: List<String>?,
    startUrls: List<String>?,
    creativeViewUrls: List<String>?,
    firstQuartileUrls: List<String>?,
    midpointUrls: List<String>?,
    thirdQuartileUrls: List<String>?,
    completeUrls: List<String>?,
    val errorUrls: List<String>?,
    val clickUrls: List<String>?,
    val pauseUrls: List<String>?,
    val resumeUrls: List<String>?,
    val skipUrls: List<String>?,
    trackingEvents: List<UrlOffset>?,
    private val vastTracker: HttpClientHolder
) {
    var impressionUrls: List<String>? = impressionUrls
    private val absoluteEvents: ArrayList<TimedUrl> = ArrayList()
    private val percentEvents: ArrayList<TrackedUrl> = ArrayList()
    /**
     * These count the entries already dispatched from the front of each sorted list, and they only
     * ever grow.
     */
    private var absoluteIndex: Int = 0
    private var percentIndex: Int = 0

    init {
        startUrls?.let { list ->
            absoluteEvents.addAll(list.map { url -> TimedUrl(url, 0L) })
        }
        creativeViewUrls?.let { list ->
            absoluteEvents.addAll(list.map { url -> TimedUrl(url, 0L) })
        }
        firstQuartileUrls?.let { list ->
            percentEvents.addAll(list.map { url -> TrackedUrl(url, 25) })
        }
        midpointUrls?.let { list ->
            percentEvents.addAll(list.map { url -> TrackedUrl(url, 50) })
        }
        thirdQuartileUrls?.let { list ->
            percentEvents.addAll(list.map { url -> TrackedUrl(url, 75) })
        }
        completeUrls?.let { list ->
            percentEvents.addAll(list.map { url -> TrackedUrl(url, 100) })
        }
        trackingEvents?.let { list ->
            for (urlOffset in list) {
                val offset = urlOffset.offset
                // Offsets of any other type are dropped.
                when (offset) {
                    is AbsoluteSkipOffset -> {
                        absoluteEvents.add(TimedUrl(urlOffset.url, offset.millis))
                    }
                    is PercentSkipOffset -> {
                        percentEvents.add(TrackedUrl(urlOffset.url, offset.percent))
                    }
                }
            }
        }
        if (absoluteEvents.size > 1) {
            absoluteEvents.sortWith(OffsetComparator())
        }
        if (percentEvents.size > 1) {
            percentEvents.sortWith(TimeComparator())
        }
    }

    fun trackProgress(currentPage: Int, totalPages: Int, adId: String?) {
        // With currentPage 3 and totalPages 4 this is 75.0, so the 25, 50 and 75 events fire. A
        // totalPages of 0 gives Infinity, or NaN when currentPage is also 0, and NaN fires
        // nothing.
        val percentage = (currentPage.toDouble() / totalPages) * 100.0
        val list1 = ArrayList<TrackedUrl>()
        // The loop stops at the first event above the threshold and relies on the sort to place
        // every later event above it too.
        for (event in percentEvents.subList(percentIndex, percentEvents.size)) {
            if (event.order <= percentage) {
                list1.add(event)
            } else {
                break
            }
        }
        val list1Size = list1.size
        val urlsList = list1.map { it.url }
        vastTracker.dispatchUrls(urlsList, null, currentPage, adId)
        percentIndex += list1Size

        val list2 = ArrayList<TimedUrl>()
        for (event in absoluteEvents.subList(absoluteIndex, absoluteEvents.size)) {
            // The millisecond offset is compared with currentPage itself, not with the computed
            // percentage.
            if (event.timestampMillis <= currentPage) {
                list2.add(event)
            } else {
                break
            }
        }
        val list2Size = list2.size
        val urlsList2 = list2.map { it.url }
        vastTracker.dispatchUrls(urlsList2, null, currentPage, adId)
        absoluteIndex += list2Size
    }
}
