/*
 * Walks pull-parser events from a start tag to its matching end and fills caller-owned holders.
 * The version attribute of the tag itself goes to version, each non-null Ad child is added to id,
 * and an Error child is stored in error. The depth relative to the start tag chooses the handling:
 * 0 is the tag itself, 1 is a direct child, and deeper events are passed over. Cancellation is
 * checked once, at entry.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import kotlin.jvm.internal.Ref

/**
 * Возвращается на конце текущего тега.
 */
internal suspend fun iterateCurrentTagEvents(
    parser: XmlPullParser,
    coroutineScope: CoroutineScope,
    version: Ref.ObjectRef<String?>,
    error: Ref.ObjectRef<String?>,
    id: ArrayList<IdentifiedState>,
) {
    val expectedStartEventDepth: Int
    coroutineScope.ensureActive()

    if (XmlParserUtils.shouldSkipToNextTag(parser)) {
        parser.nextTag()
    }
    if (XmlParserUtils.isEnd(parser)) {
        return
    } else if (XmlParserUtils.isStartTag(parser)) {
        // This depth is the reference, and direct children sit one level deeper.
        expectedStartEventDepth = parser.depth
    } else {
        throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
    }
    while (true) {
        // In XmlPullParser an END_TAG has the same depth as its START_TAG, so depth drops below
        // the reference only after moving past the end.
        if (parser.depth < expectedStartEventDepth) { // left the current tag
            return
        }

        when (parser.depth - expectedStartEventDepth) {
            0 -> {
                if (XmlParserUtils.isStartTag(parser)) {
                    val version1 = XmlParserUtils.readAttribute(parser, "version")
                    version.element = version1
                } else {
                    val name = if (XmlParserUtils.isTextEvent(parser)) {
                        parser.text
                    } else {
                        null
                    }
                    if (!name.isNullOrBlank()) {
                        // Non-blank text directly inside the tag is read and its result is
                        // dropped.
                        XmlTextUtils.readTrimmedText(parser)
                    } else if (XmlParserUtils.isEndOfCurrentTag(parser)) {
                        // Stops at the tag's own end event without moving past it.
                        break // end of current tag
                    }
                }
            }

            1 -> {
                if (XmlParserUtils.isStartTag(parser)) {
                    when (parser.name) {
                        "Ad" -> {
                            val ad = XmlParserUtils.readAdElement(parser)
                            if (ad != null) {
                                id.add(ad)
                            }
                        }
                        "Error" -> {
                            val tag = XmlParserUtils.readErrorElement(parser)
                            // A later Error child overwrites an earlier one.
                            error.element = tag
                        }
                    }
                }
            }
        }
        // Moves on by one event per pass, including events nested deeper than direct children.
        parser.next()
    }
}
