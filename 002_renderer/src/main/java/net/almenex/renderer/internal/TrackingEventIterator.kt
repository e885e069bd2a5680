/*
 * Scans one XML element with a pull parser and keeps only the text of a direct Tracking child
 * whose event attribute is verificationNotExecuted. Depth relative to the starting element drives
 * the walk: 0 is the element itself, 1 its children, and anything deeper is stepped over. It
 * returns with the parser on that element's END_TAG, since an end tag has the same depth as its
 * start tag, or immediately at document end.
 */
package net.almenex.renderer.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Walks the events of the current START_TAG and stores the text of a child `Tracking`
 * element whose event is `verificationNotExecuted` in [trackingVerificationNotExecuted].
 */
internal suspend fun CoroutineScope.iterateTrackingEvents(
    parser: XmlPullParser,
    trackingVerificationNotExecuted: Ref.ObjectRef<String?>,
) {
    // Cancellation is checked once on entry, not on each loop step.
    ensureActive()
    if (parser.isWhitespaceEvent) parser.nextTag()
    if (parser.isEndOfDocument) return
    if (!parser.isStartTag) throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")

    val currentTagDepth: Int = parser.depth
    while (parser.depth >= currentTagDepth) {
        when (parser.depth - currentTagDepth) {
            0 -> {
                // current tag
                val isStart: Boolean = parser.isStartTag
                if (!isStart) {
                    val txt = if (parser.isTextEvent) parser.text else null
                    if (!txt.isNullOrBlank()) {
                        parser.readTrimmedText()
                    } else if (parser.isEndTag) {
                        break
                    }
                }
            }

            1 -> {
                // child of current tag
                if (parser.isStartTag && parser.name == "Tracking") {
                    val event: String? = parser.getAttribute("event")
                    // The comparison ignores case, and a missing attribute never matches. A later
                    // matching Tracking replaces an earlier value, while a null text leaves the
                    // earlier value unchanged.
                    if (event.equals(other = "verificationNotExecuted", ignoreCase = true)) {
                        val t = parser.readTrackingText()
                        if (t != null) {
                            trackingVerificationNotExecuted.element = t
                        }
                    } else {
                        parser.readTrackingText()
                    }
                }
            }
        }
        parser.next()
    }
}
