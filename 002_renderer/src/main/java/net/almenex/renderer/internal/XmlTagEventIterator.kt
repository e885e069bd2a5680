/*
 * Collects verification resources from the element the parser sits on, using parser depth to tell
 * the element's own events from those of its direct children; it checks for coroutine cancellation
 * before it starts.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import net.almenex.renderer.internal.XmlParserUtils.isAtEnd
import net.almenex.renderer.internal.XmlParserUtils.isEndTag
import net.almenex.renderer.internal.XmlParserUtils.isStartTag
import net.almenex.renderer.internal.XmlParserUtils.isText
import net.almenex.renderer.internal.XmlParserUtils.needsNextTag
import net.almenex.renderer.internal.XmlParserUtils.readVerifications
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Walks the current tag and adds the resources of each direct AdVerifications child to [result].
 */
internal suspend fun CoroutineScope.iterateCurrentTagEvents(
    parser: XmlPullParser,
    result: ArrayList<StringTriple>
) {
    // Throws CancellationException when the scope's job is no longer active, so a cancelled parse
    // stops before it reads anything.
    ensureActive()
    if (needsNextTag(parser)) {
        parser.nextTag()
    }
    if (isAtEnd(parser)) return

    if (!isStartTag(parser)) {
        throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
    }

    val depth = parser.depth
    // Depth relative to the start tag picks the action. At 0 the walk is on the tag itself, and
    // its end tag ends the walk. At 1 the walk is on a direct child. Deeper events are only
    // stepped over by parser.next().
    while (parser.depth >= depth) {
        when (parser.depth - depth) {
            0 -> {
                if (!isStartTag(parser)) {
                    if (isText(parser) && !parser.text.isNullOrBlank()) {
                        parser.readTrimmedText()
                    } else if (isEndTag(parser)) {
                        return
                    }
                }
            }
            1 -> {
                if (isStartTag(parser) && parser.name == "AdVerifications") {
                    result.addAll(readVerifications(parser))
                }
            }
        }
        parser.next()
    }
}
