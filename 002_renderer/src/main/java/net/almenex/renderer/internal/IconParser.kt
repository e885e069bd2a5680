/*
 * Walks the events of the current element and turns each direct `<Icon>` child into a candidate.
 * This uses the same depth-bounded loop as the companion parser. The parser must start on the
 * element's start tag, or on whitespace before it. Candidates are appended, so repeated calls
 * accumulate into the same list.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Parses the `<Icon>` children of the current element and adds them to [icons].
 */
internal class IconParser(private val parser: XmlPullParser, private val icons: ArrayList<Candidate>) {

    suspend fun parse(scope: CoroutineScope) {
        // A cancelled scope throws here, before anything is added.
        scope.ensureActive()
        if (parser.isAtWhitespace()) parser.nextTag()
        if (parser.isEndOfDocument()) return
        if (!parser.isStartTag()) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }
        // Depth of the parent element; icons are expected exactly one level below it.
        val root = parser.depth
        while (true) {
            // Returns once the parser leaves the parent element.
            if (parser.depth < root) return
            when (parser.depth - root) {
                0 -> if (!parser.isStartTag()) {
                    // Stray non-blank text in the parent is read and discarded.
                    if (parser.isTextEvent() && !parser.text.isNullOrBlank()) {
                        XmlTextUtils.readTrimmedText(parser)
                    } else if (parser.isEndTag()) {
                        return
                    }
                }

                // Elements other than Icon, and anything nested deeper, are skipped.
                1 -> if (parser.isStartTag() && parser.name == "Icon") {
                    // A null result from readIcon adds nothing.
                    parser.readIcon()?.let { icons.add(it) }
                }
            }
            parser.next()
        }
    }
}
