/*
 * Walks the events of the element the parser is on, storing its id attribute in idRef and its last
 * non-blank direct text, trimmed, in textRef, and stops on the matching end tag without advancing
 * past it. A start-document event is first skipped to the first tag, and an end-document returns
 * at once; cancellation is checked only on entry.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

private class XmlTagIterator(
    private val parser: XmlPullParser,
    private val idRef: Ref.ObjectRef<String?>,
    private val textRef: Ref.ObjectRef<String?>,
) {
    suspend fun CoroutineScope.iterateCurrentTagEvents() {
        ensureActive()

        if (parser.isStartDocument())
            parser.nextTag()

        if (parser.isEndDocument()) return

        if (!parser.isStartTag()) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }

        val startDepth = parser.depth
        // Depth is relative to the start tag: events at 0 belong to the element itself, at 1 to
        // its children, and deeper events are passed over.
        while (parser.depth >= startDepth) {
            when (parser.depth - startDepth) {
                0 -> {
                    when {
                        parser.isStartTag() -> idRef.element = parser.attributeValue("id")
                        parser.isText() && !parser.text.isNullOrBlank() -> textRef.element = parser.text.trim()
                        parser.isEndTag() -> break
                    }
                }

                1 -> {
                    parser.isStartTag()
                }
            }
            parser.next()
        }
    }
}
