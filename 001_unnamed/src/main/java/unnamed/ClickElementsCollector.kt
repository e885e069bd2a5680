/*
 * Reads click entries from an XML element. collectClickElements walks the direct children of the
 * current start tag through iterateCurrentTagEvents. It sorts each ClickThrough, ClickTracking and
 * CustomClick child into the caller's holders. The walk is depth-based and checks for cancellation
 * first. The parser must stand on a start tag once the optional skip is done.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

// collects click elements data
internal suspend fun XmlPullParser.collectClickElements(
    clickThrough: Ref.ObjectRef<ClickElement?>,
    clickTrackings: ArrayList<ClickElement>,
    customClicks: ArrayList<ClickElement>
) {
    iterateCurrentTagEvents {
        if (isStartTag(this)) {
            when (name) {
                "ClickThrough" -> {
                    // A later ClickThrough overwrites an earlier one, and a null read clears the
                    // held value.
                    clickThrough.element = readClickElement()
                }

                "ClickTracking" -> {
                    // Null reads are dropped, and duplicates are kept in document order.
                    readClickElement()?.let { clickTrackings.add(it) }
                }

                "CustomClick" -> {
                    readClickElement()?.let { customClicks.add(it) }
                }
            }
        }
    }
}

// walks the events of the current tag, handing direct children to onEvent
internal suspend inline fun XmlPullParser.iterateCurrentTagEvents(
    crossinline onEvent: suspend () -> Unit
) {
    coroutineScope {
        val parser = this@iterateCurrentTagEvents
        ensureActive()
        if (shouldSkipToTag(parser)) {
            parser.nextTag()
        }
        if (isEndOfDocument(parser)) {
            return@coroutineScope
        }
        if (!isStartTag(parser)) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }
        // Children sit at relative depth 1, and deeper events are ignored. For example, a start
        // tag at depth 2 passes its depth-3 children to onEvent. The loop ends on this tag's own
        // end tag (depth 2) or once depth falls below it.
        val startEventDepth = parser.depth
        while (true) {
            if (parser.depth < startEventDepth) {
                break
            }
            val relativeDepth = parser.depth - startEventDepth
            when (relativeDepth) {
                0 -> {
                    if (!isStartTag(parser)) {
                        val text = if (isText(parser)) {
                            parser.text
                        } else {
                            null
                        }
                        if (text.isNullOrBlank()) {
                            if (isEndTag(parser)) {
                                break
                            }
                        } else {
                            text.readTrimmedText()
                        }
                    }

                }

                // onEvent receives every depth-1 event, not only start tags, which is why the
                // collector checks isStartTag itself.
                1 -> onEvent()
            }
            parser.next()
        }
    }
}
