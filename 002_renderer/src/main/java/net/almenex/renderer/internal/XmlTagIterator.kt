/*
 * Walks one XML element from its start tag to its matching end tag, storing the element's id
 * attribute and its direct text into the refs the caller supplies. Depth relative to the start tag
 * decides what is read: events at depth 0 belong to the element itself, and deeper events are
 * passed over.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class XmlTagIterator(
    private val parser: XmlPullParser,
    private val idRef: Ref.ObjectRef<String?>,
    private val textRef: Ref.ObjectRef<String?>,
) {
    fun iterate(coroutineScope: CoroutineScope) {
        // Cancellation is checked only once, before any parsing.
        coroutineScope.ensureActive()

        // Skipping one whitespace event lets callers begin just before the element.
        if (parser.isWhitespaceEvent) parser.nextTag()

        if (parser.isEndOfDocument) return

        if (!parser.isStartTag) throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")

        val parentTagDepth = parser.depth
        // A later direct text event overwrites an earlier one, and the element's own end tag
        // returns at once.
        while (parser.depth >= parentTagDepth) {
            when (parser.depth - parentTagDepth) {
                0 ->
                    when {
                        parser.isStartTag -> {
                            idRef.element = parser.getAttributeValue("id")
                        }
                        else -> {
                            when {
                                parser.isTextEvent && !parser.text.isNullOrBlank() -> {
                                    textRef.element = parser.text.trim()
                                }
                                parser.isEndTag -> return
                            }
                        }
                    }
                1 ->
                    when {
                        parser.isStartTag -> {
                        }
                    }
            }
            parser.next()
        }
    }
}
