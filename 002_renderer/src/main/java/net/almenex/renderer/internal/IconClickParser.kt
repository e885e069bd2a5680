/*
 * Walks the children of one XML element from a pull parser. It stores the IconClickThrough text in
 * the shared resultRef and appends each IconClickTracking text to the shared clickTrackings list,
 * so callers read both holders after parse returns.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class IconClickParser(
    private val parser: XmlPullParser,
    private val resultRef: Ref.ObjectRef<String?>,
    private val clickTrackings: ArrayList<String>,
) {
    suspend fun parse(scope: CoroutineScope) {
        // Cancellation is checked once, before any parser event is consumed.
        scope.ensureActive()
        if (parser.isStartDocument()) parser.nextTag()
        if (parser.isEndDocument()) return
        if (!parser.isStartTag()) throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")

        // Depth is taken relative to the starting element: 0 is that element and 1 is a direct
        // child, and deeper events match no branch and are skipped.
        val initialDepth = parser.depth
        while (parser.depth >= initialDepth) {
            when (parser.depth - initialDepth) {
                0 -> when {
                    parser.isStartTag() -> {}
                    parser.isText() && parser.text?.isNotBlank() == true -> handleUnexpectedText(parser)
                    parser.isEndTag() -> return
                }

                // A later IconClickThrough overwrites an earlier one, while tracking texts
                // accumulate in document order and null texts are dropped.
                1 -> if (parser.isStartTag()) when (parser.name) {
                    "IconClickThrough" -> resultRef.element = parser.readText()
                    "IconClickTracking" -> parser.readText()?.let { clickTrackings.add(it) }
                }
            }
            parser.next()
        }
    }
}
