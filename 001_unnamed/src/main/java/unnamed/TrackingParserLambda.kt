/*
 * Walks the current element's subtree with a pull parser and returns the URL from the last direct
 * Tracking child whose event is verificationNotExecuted, or null if there is none. Depth relative
 * to the start element decides the handling: text at the base level is consumed, direct children
 * are checked for Tracking, and deeper events are skipped. The loop ends at the base end tag or
 * when the parser leaves the subtree. The parser must be on a start tag or at document start.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal suspend fun CoroutineScope.iterateTrackingParser(parser: XmlPullParser): String? {
    // Throws if the coroutine has been cancelled before parsing begins.
    ensureActive()
    if (VastXmlReader.isAtDocumentStart(parser)) parser.nextTag()
    if (VastXmlReader.isEndOfDocument(parser)) return null
    if (!VastXmlReader.isStartTag(parser)) {
        throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
    }

    val baseDepth = parser.depth
    var trackerUrl: String? = null
    while (true) {
        if (parser.depth < baseDepth) return trackerUrl
        when (parser.depth - baseDepth) {
            0 -> {
                // At the base element level; look for text content or the matching end tag.
                if (VastXmlReader.isStartTag(parser)) {
                    // Steps past the opening tag itself so the loop moves into its content.
                    parser.next()
                    continue
                }
                val rawText =
                    if (VastXmlReader.isTextEvent(parser)) parser.text else null
                if (!rawText.isNullOrBlank()) {
                    XmlTextUtils.readTrimmedText(parser, "getText(...)")
                    parser.next()
                } else if (VastXmlReader.isEndTag(parser)) {
                    return trackerUrl
                } else {
                    parser.next()
                }
            }

            1 -> {
                // Direct children: look for <Tracking event="verificationNotExecuted">
                if (VastXmlReader.isStartTag(parser) && parser.name == "Tracking") {
                    val eventName =
                        VastXmlReader.getAttributeValue(parser, "event")
                    if (eventName.equals("verificationNotExecuted", ignoreCase = true)) {
                        val captured = VastXmlReader.readTrackingValue(parser)
                        // A later matching Tracking replaces an earlier URL, while a null read
                        // keeps the previous one.
                        if (captured != null) trackerUrl = captured
                    } else {
                        // Non-matching Tracking elements are still read so the parser moves past
                        // their content.
                        VastXmlReader.readTrackingValue(parser)
                    }
                    parser.next()
                } else {
                    parser.next()
                }
            }

            else -> {
                parser.next()
            }
        }
    }
}
