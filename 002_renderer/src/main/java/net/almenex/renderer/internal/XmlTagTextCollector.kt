/*
 * Reads the direct text of the XML element the pull parser currently sits on, inside a coroutine
 * scope so a cancelled caller stops before any parsing. The result comes back through the mutable
 * reference instead of a return value, so it keeps its earlier content when the document ends
 * first.
 */
package net.almenex.renderer.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Iterates over all events of the current start tag element (depth-aware) and stores the
 * trimmed non-blank text found directly inside it in [textRef]. Subtags are skipped.
 */
internal suspend fun XmlPullParser.iterateCurrentTagEvents(textRef: Ref.ObjectRef<String?>) {
    coroutineScope {
        ensureActive()
        // Leading text or whitespace is skipped to reach the next tag, so a caller can start just
        // before the element.
        if (XmlParserUtils.isAtTextOrWhitespace(this@iterateCurrentTagEvents)) {
            nextTag()
        }
        // At end of document the function returns and leaves textRef untouched.
        if (XmlParserUtils.isEndOfDocument(this@iterateCurrentTagEvents)) {
            return@coroutineScope
        }
        if (!XmlParserUtils.isStartTag(this@iterateCurrentTagEvents)) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }
        // Depth relative to the element tells its own events (0) from nested ones (1 or more); its
        // END_TAG reports the same depth as its START_TAG.
        val startDepth = depth
        while (depth >= startDepth) {
            when (depth - startDepth) {
                0 -> {
                    if (!XmlParserUtils.isStartTag(this@iterateCurrentTagEvents)) {
                        // We're only interested in textual events at the current tag level (not subtags).
                        if (XmlParserUtils.isTextEvent(this@iterateCurrentTagEvents) && !text.isNullOrBlank()) {
                            // Later direct text overwrites earlier text: for <a>x<b/>y</a> the
                            // result is "y".
                            textRef.element = text.trim()
                        } else if (XmlParserUtils.isEndTag(this@iterateCurrentTagEvents)) {
                            // Finished reading tag.
                            return@coroutineScope
                        }
                    }
                }

                // Ignore subtags.
                1 -> XmlParserUtils.isStartTag(this@iterateCurrentTagEvents)
            }
            next()
        }
    }
}
