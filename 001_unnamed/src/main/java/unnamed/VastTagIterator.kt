/*
 * Walks one VAST root element with an XmlPullParser and fills the caller's refs and list: the
 * version attribute, the last Error child and every Ad child.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class VastTagIterator(
    private val parser: XmlPullParser,
    private val versionRef: Ref.ObjectRef<String?>,
    private val errorRef: Ref.ObjectRef<String?>,
    private val ads: ArrayList<ConsentTreeNode>,
) {
    suspend fun readAds(scope: CoroutineScope) {
        val parser = parser
        scope.ensureActive()
        // Steps from START_DOCUMENT to the root tag, so the parser may be passed in fresh.
        if (VastXmlReader.isDocumentStart(parser)) {
            parser.nextTag()
        }
        if (VastXmlReader.isEndOfDocument(parser)) return
        if (!VastXmlReader.isStartTag(parser)) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }
        // Depth is measured from the root. A diff of 0 is the root itself and a diff of 1 is a
        // direct child.
        val startingDepth = parser.depth
        while (parser.depth >= startingDepth) {
            val diff = parser.depth - startingDepth
            if (diff == 0) {
                if (VastXmlReader.isStartTag(parser)) {
                    versionRef.element = VastXmlReader.readAttribute(parser, "version")
                } else {
                    val text: String? = if (VastXmlReader.isText(parser)) parser.text else null
                    if (text != null && !text.isBlank()) {
                        // Non-blank root-level text is read and discarded.
                        XmlTextUtils.readTrimmedText(parser)
                    } else if (VastXmlReader.isEndTag(parser)) {
                        // Reaching the root's end tag ends the walk.
                        return
                    }
                }
            } else if (diff == 1 && VastXmlReader.isStartTag(parser)) {
                // A later Error replaces an earlier one. A null Ad read adds nothing.
                when (parser.getName()) {
                    "Error" -> errorRef.element = VastXmlReader.readElement(parser)
                    "Ad" -> VastXmlReader.readElement<ConsentTreeNode?>(parser)?.let { ads.add(it) }
                }
            }
            parser.next()
        }
    }
}
