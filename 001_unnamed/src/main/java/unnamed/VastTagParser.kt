package unnamed

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Parses VAST XML tags for verification, impression, error, and creative data.
 *
 * Iterates through parser events at the current tag's depth, dispatching to
 * specialized readers for each VAST element type found.
 *
 * @param parser The XML pull parser positioned at or near the VAST tag
 * @param resultVerifications Mutable list to collect found ad verifications
 * @param resultImpressionTrackers Mutable list to collect found impression trackers
 * @param resultErrorUrls Mutable list to collect found error URLs
 * @param resultCreatives Mutable list to collect parsed creatives
 */
 suspend fun parseVastTags(
    parser: XmlPullParser,
    resultVerifications: MutableList<RawOpenMeasurementVerification>,
    resultImpressionTrackers: MutableList<ImpressionTracker>,
    resultErrorUrls: MutableList<String>,
    resultCreatives: MutableList<VASTAdCreative>
) {
    // Cancellation is checked once on entry; the loop below does not check it again.
    currentCoroutineContext().ensureActive()

    if (needsNextTag(parser)) {
        parser.nextTag()
    }
    if (isEndOfDocument(parser)) {
        return
    }
    if (!isStartTag(parser)) {
        throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
    }

    // An END_TAG has the same depth as its START_TAG, so the event after this element's end tag
    // has a smaller depth and ends the loop.
    val targetTag = parser.depth
    while (true) {
        if (parser.depth < targetTag) {
            return
        }

        // Only start tags of direct children (depth targetTag + 1) are dispatched; deeper events
        // and end tags map to null.
        val topLevelTagName = if (parser.depth - targetTag == 1) {
            if (isStartTag(parser)) { parser.name } else {
                null
            }
        } else {
            null
        }
        when (topLevelTagName) {
            "AdVerifications" -> resultVerifications += readVerifications(parser)
            "Creatives" -> resultCreatives += readCreatives(parser, true)
            "Error" -> readErrorUrl(parser)?.let(resultErrorUrls::add)
            "Extensions" -> resultVerifications += readExtensions(parser)
            "Impression" -> readImpression(parser)?.let(resultImpressionTrackers::add)
            else -> {
                // At the element's own depth, non-blank text is read and end of stream stops the
                // loop; other events are stepped over.
                if (parser.depth - targetTag == 0 && !isStartTag(parser)) {
                    if (isTextNode(parser) && !parser.text.isNullOrBlank()) {
                        XmlTextUtils.readTrimmedText(parser, "getText(...)")
                    } else if (isEndOfStream(parser)) {
                        return
                    }
                }
            }
        }

        parser.next()
    }
}
