/*
 * Reads one XML element from a pull parser, storing its id attribute and its trimmed direct text
 * into the caller's holders while stepping over nested elements. It checks for cancellation once
 * at entry. It returns at the end of the document and throws when the current event is not a start
 * tag.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal suspend fun CoroutineScope.iterateCurrentTagEvents(
    parser: XmlPullParser,
    idHolder: Ref.ObjectRef<String?>,
    urlHolder: Ref.ObjectRef<String?>,
) {
    ensureActive()
    if (parser.isBeforeStartTag()) {
        parser.nextTag()
    }
    if (parser.isEndDocument()) {
        return
    }
    if (!parser.isStartTag()) {
        throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
    }
    val rootDepth = parser.depth
    while (parser.depth >= rootDepth) {
        when (parser.depth - rootDepth) {
            0 -> {
                if (parser.isStartTag()) {
                    idHolder.element = parser.readAttribute("id")
                } else if (parser.isTextEvent() && !parser.text.isNullOrBlank()) {
                    // When the element has several non-blank text runs at its own depth, the last
                    // one wins.
                    urlHolder.element = parser.text.trim()
                } else if (parser.isEndTag()) {
                    return
                }
            }
            1 -> parser.isStartTag()
        }
        parser.next()
    }
}
