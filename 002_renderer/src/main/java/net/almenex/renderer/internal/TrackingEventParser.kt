/*
 * Reads one tracking element from an XML pull parser and writes its event type, offset and URL
 * text into the caller's Ref holders instead of returning them. It must start on a start tag or at
 * the document start. It then calls next() until it reaches the element's own end tag, and returns
 * with the parser on that end tag, so the caller's next() moves past it. Cancellation is checked
 * only once, on entry.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal suspend fun CoroutineScope.iterateCurrentTagEvents(
    parser: XmlPullParser,
    eventNameOut: Ref.ObjectRef<TrackingEventType?>,
    offsetOut: Ref.ObjectRef<OffsetSpec?>,
    urlOut: Ref.ObjectRef<String?>,
) {
    ensureActive()
    // A fresh parser sits at START_DOCUMENT, so it is moved to the first tag before the tag check.
    if (parser.isAtStartDocument()) {
        parser.nextTag()
    }
    // On an end tag there is no element to read, so the holders keep their previous values.
    if (parser.isAtEndTag()) {
        return
    } else check(parser.isAtStartTag()) {
        throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
    }
    val baseDepth = parser.depth
    // Offset 0 is the element itself, covering its start tag, its own text and its end tag. Deeper
    // content is only stepped over by next().
    while (parser.depth >= baseDepth) {
        when (parser.depth - baseDepth) {
            0 -> {
                when {
                    parser.isAtStartTag() -> {
                        val event = parser.attr("event")
                        // An unknown name such as "acceptInvitation" leaves the event holder null,
                        // but the offset is still recorded.
                        eventNameOut.element = when (event) {
                            // @formatter:off
                            "creativeView" -> TrackingEventType.CreativeView
                            "start" -> TrackingEventType.Start
                            "resume" -> TrackingEventType.Resume
                            "firstQuartile" -> TrackingEventType.FirstQuartile
                            "midpoint" -> TrackingEventType.Midpoint
                            "thirdQuartile" -> TrackingEventType.ThirdQuartile
                            "progress" -> TrackingEventType.Progress
                            "rewind" -> TrackingEventType.Rewind
                            "unmute" -> TrackingEventType.UnMute
                            "playerExpand" -> TrackingEventType.PlayerExpand
                            "complete" -> TrackingEventType.Complete
                            "closeLinear" -> TrackingEventType.CloseLinear
                            "mute" -> TrackingEventType.Mute
                            "skip" -> TrackingEventType.Skip
                            "playerCollapse" -> TrackingEventType.PlayerCollapse
                            "pause" -> TrackingEventType.Pause
                            // @formatter:on
                            else -> null
                        }
                        offsetOut.element = parser.attr("offset")?.parseOffset()
                    }

                    // Whitespace-only text is skipped, so indentation after the URL cannot
                    // overwrite a URL already found.
                    parser.isAtTextTag() && !parser.text.isNullOrBlank() -> {
                        urlOut.element = parser.text.trim()
                    }

                    parser.isAtEndTag() -> return

                    parser.isAtEndDocument() -> {
                        return
                    }
                }
            }

            1 -> {
                // Direct children are checked but not handled
                parser.isAtStartTag()
            }
        }
        parser.next()
    }
}
