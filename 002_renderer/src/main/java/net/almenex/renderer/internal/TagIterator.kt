/*
 * Walks the events of the element at the parser's current position. It stores that element's id
 * attribute and its trimmed, non-blank direct text in the shared refs. A document start first
 * advances to the first tag, and a document end returns at once.
 */
package net.almenex.renderer.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class TagIterator(private val parser: XmlPullParser, private val idRef: Ref.ObjectRef<String>, private val textRef: Ref.ObjectRef<String>) {
    suspend fun run(scope: CoroutineScope) {
        scope.ensureActive()
        if (XmlParserUtils.isStartDocument(parser)) parser.nextTag()
        if (XmlParserUtils.isEndDocument(parser)) return
        // Any position other than a start tag is rejected after the document-boundary cases.
        if (!XmlParserUtils.isStartTag(parser)) throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        val targetDepth = parser.depth
        while (parser.depth >= targetDepth) {
            when (parser.depth - targetDepth) {
                // At the element's own depth, later text replaces earlier text, and its end tag
                // stops the walk.
                0 -> { if (XmlParserUtils.isStartTag(parser)) { idRef.element = XmlParserUtils.attributeValue(parser, "id") } else { if (XmlParserUtils.isText(parser) && parser.text != null && !parser.text.isBlank()) textRef.element = parser.text!!.trim() else if (XmlParserUtils.isEndTag(parser)) return } }
                // Nested child events are stepped over without recording anything.
                1 -> { XmlParserUtils.isStartTag(parser) } else -> {} }
            parser.next()
        }
    }
}
