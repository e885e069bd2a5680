/*
 * Scans the element the pull parser is on and appends the results of parseAdVerifications to the
 * shared output list for each AdVerifications start tag one level below it. It stops with the
 * parser left on that element's own end tag.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class AdVerificationsParser(
    private val parser: XmlPullParser,
    private val output: ArrayList<Any>,
) {
    // Walks the current tag and collects every direct <AdVerifications> child into the output.
    suspend fun parse(ctx: CoroutineScope) {
        // Throws CancellationException if the coroutine was cancelled, before any parser state is
        // touched.
        ctx.ensureActive()
        if (isStartDocument(parser)) {
            parser.nextTag()
        }
        if (isEndDocument(parser)) {
            return
        }
        if (!isStartTag(parser)) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }
        // The element's own END_TAG reports this same depth, so relativeDepth 0 covers both its
        // start and its end.
        val tagStartDepth = parser.depth

        while (parser.depth >= tagStartDepth) {
            val relativeDepth = parser.depth - tagStartDepth
            if (relativeDepth != 0) {
                if (relativeDepth == 1 && isStartTag(parser) && parser.name == "AdVerifications") {
                    val result = parseAdVerifications(parser)
                    output.addAll(result)
                }
            } else if (!isStartTag(parser)) {
                val text = if (isText(parser)) parser.text else null
                if (text != null && !text.isBlank()) {
                    // text directly inside the current tag is ignored
                } else if (isEndTag(parser)) {
                    // Returns without calling next(), so the caller still sees this END_TAG.
                    return
                }
            }
            parser.next()
        }
    }
}
