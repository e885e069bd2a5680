/*
 * Reads one tracking element from a pull parser and writes what it finds into three references
 * that the caller owns. These are the event attribute mapped to an EventType, the offset attribute
 * parsed by VastXmlReader.parseOffset, and the element's non-blank text, trimmed. The parser must
 * sit on the element's start tag or at document start. Nested child elements are stepped over
 * without being read. Reading stops on the element's own end tag or when the depth falls below the
 * start.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Iterates the events of the current tag, capturing the tracking event type,
 * its offset and the trimmed text content.
 */
class TrackingEventParser(
    private val parser: XmlPullParser,
    private val event: Ref.ObjectRef<EventType?>,
    private val offset: Ref.ObjectRef<TrackingOffset?>,
    private val text: Ref.ObjectRef<String?>
) {
    public fun CoroutineScope.iterateCurrentTagEvents() {
        // Cancellation is checked once on entry, not for each event.
        ensureActive  ()
        // Lets a whole document be passed by moving to its first tag.
        if (VastXmlReader.isStartDocument(parser)) {
            parser.nextTag  ()
        }
        if (VastXmlReader.isEndDocument(parser)) {
            return
        }
        if (!VastXmlReader.isStartTag(parser)) {
            throw  XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }
        // Depth is relative to the start tag: 0 is this element and its own text, 1 a direct
        // child.
        val startDepth = parser.depth  
        while (parser.depth  >= startDepth) {
            when ((parser.depth  - startDepth)) {
                0 -> {
                    if (VastXmlReader.isStartTag(parser)) {
                        val eventStr = VastXmlReader.attributeValue(parser, "event")
                        // An unknown or missing event name stores null, overwriting any earlier
                        // value.
                        event.element = when (eventStr) {
                            "midpoint" -> EventType.Midpoint
                            "thirdQuartile" -> EventType.ThirdQuartile
                            "progress" -> EventType.Progress
                            "resume" -> EventType.Resume
                            "rewind" -> EventType.Rewind
                            "unmute" -> EventType.UnMute
                            "complete" -> EventType.Complete
                            "closeLinear" -> EventType.CloseLinear
                            "mute" -> EventType.Mute
                            "skip" -> EventType.Skip
                            "pause" -> EventType.Pause
                            "start" -> EventType.Start
                            "firstQuartile" -> EventType.FirstQuartile
                            "creativeView" -> EventType.CreativeView
                            else -> null
                        }
                        val offsetStr = VastXmlReader.attributeValue(parser, "offset")
                        // A missing offset attribute likewise clears the reference.
                        offset.element = if (offsetStr != null) VastXmlReader.parseOffset(offsetStr) else null
                    } else if (!VastXmlReader.isText(parser) || parser.text.isNullOrBlank()) {
                        // On this level an end tag can only be the element's own, which ends
                        // reading.
                        if (VastXmlReader.isEndTag(parser)) return
                    } else {
                        val extracted = parser.text
                        // When the element holds several text pieces, only the last non-blank one
                        // is kept.
                        text.element = extracted.trim  ()
                    }
                }
                1 -> {
                    VastXmlReader.isStartTag(parser)
                }
            }
            parser.next  ()
        }
    }
}
