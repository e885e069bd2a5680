/*
 * Walks the direct children of the element the parser is positioned on and hands each Extension
 * child whose type attribute equals AdVerifications, ignoring case, to parseAdVerifications along
 * with the shared output list. Events nested deeper than one level are passed over. The walk ends
 * at the element's own end tag or once the depth falls below the starting depth.
 */
package unnamed

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class AdVerificationsCoroutine(
    private val parser: XmlPullParser,
    private val adVerifications: ArrayList<VerificationScript>?,
) {
    suspend fun iterateTags() {
        // Throws CancellationException before any parsing if the calling coroutine was already
        // cancelled.
        currentCoroutineContext().ensureActive()

        val parser = parser
        if (isStartDocument(parser)) parser.nextTag()
        if (isEndDocument(parser)) return
        if (isStartTag(parser).not()) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }

        val currentDepth = parser.depth
        // The first pass examines the current start tag without advancing, so the starting element
        // itself is never skipped.
        var initialEventProfile = true
        while (true) {
            if (initialEventProfile.not()) {
                parser.next()
            }
            initialEventProfile = false

            if (parser.depth < currentDepth) return

            when (parser.depth - currentDepth) {
                0 -> {
                    when {
                        isStartTag(parser) -> continue
                        isText(parser) -> {
                            if (parser.text.isNullOrBlank().not()) {
                                parser.text.trim()
                            }
                            continue
                        }
                        isEndTag(parser) -> return
                    }
                }

                1 -> {
                    if (isStartTag(parser) && parser.name == "Extension" && parser.attributeValue(
                            "type",
                        ).equals("AdVerifications", ignoreCase = true)
                    ) {
                        // coroutineScope suspends until every child coroutine started inside
                        // parseAdVerifications finishes, and only then does the walk resume.
                        coroutineScope {
                            parseAdVerifications(parser, adVerifications)
                        }
                    }
                }
            }
        }
    }
}
