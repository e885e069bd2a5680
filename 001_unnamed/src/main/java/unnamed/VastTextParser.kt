/*
 * Reads the text directly inside the current start tag into textHolder, walking events until that
 * tag closes; a start-document position first advances to the first tag, and any other position
 * that is not a start tag throws.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Iterates the events of the current tag and stores the trimmed text found
 * directly inside it in [textHolder]; stops at the tag's end.
 */
class VastTextParser(
    private val parser: XmlPullParser,
    private val textHolder: Ref.ObjectRef<String?>
) {

    suspend fun readText(scope: CoroutineScope) {
        scope.ensureActive()

        if (VastXmlReader.isStartDocument(parser)) parser.nextTag()
        if (VastXmlReader.isEndDocument(parser)) return

        if (VastXmlReader.isStartTag(parser)) {
            val startDepth = parser.depth
            // Depth offset 0 is the tag's own level, where non-blank text is trimmed and stored, a
            // later text event overwriting an earlier one; events in child tags or deeper are
            // passed over without storing.
            while (parser.depth >= startDepth) {
                when (parser.depth - startDepth) {
                    0 -> if (!VastXmlReader.isStartTag(parser)) {
                        if (VastXmlReader.isText(parser) && parser.text?.isNotBlank() == true) {
                            val trimmed = parser.text.trim()
                            textHolder.element = trimmed
                        } else if (VastXmlReader.isEndTag(parser)) {
                            return
                        }
                    }
                    1 -> VastXmlReader.isStartTag(parser)
                }
                parser.next()
            }
        } else {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }
    }
}
