/*
 * Walks one <Ad> element with an XmlPullParser, reading its id and sequence attributes and turning
 * the first usable InLine or Wrapper child into a holder. Results are written into caller-supplied
 * Ref.ObjectRef cells rather than returned, so the caller reads them after parse() finishes. The
 * parser must sit on the <Ad> start tag, optionally after whitespace, and the loop stops at the
 * matching end tag.
 */
package net.almenex.renderer.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Parses the children of an <Ad> element, extracting its id and sequence and the InLine or Wrapper node.
 */
internal class AdElementParser(
    private val parser: XmlPullParser,
    private val adId: Ref.ObjectRef<String?>,
    private val sequence: Ref.ObjectRef<Int?>,
    private val adNodes: Ref.ObjectRef<HolderBase?>
) {
    suspend fun parse() {
        // Cancellation is checked once, before any reading; a cancelled coroutine throws here.
        currentCoroutineContext().ensureActive()

        if (parser.isWhitespaceText()) {
            parser.nextTag() // ignore
        }
        if (parser.isEndDocument) return

        if (!parser.isStartTag()) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }

        // Depth is measured from the <Ad> tag: 0 is the tag itself and 1 its direct children;
        // deeper events match no branch and are only stepped over.
        val startDepth = parser.depth
        while (parser.depth >= startDepth) {
            val currentDepth = parser.depth - startDepth
            when (currentDepth) {
                // Case 0: Process attributes of the current <Ad> tag itself.
                0 -> if (parser.isStartTag()) {
                    adId.element = parser.attribute("id")
                    // A sequence that is present but not a number becomes 999.
                    sequence.element = parser.attribute("sequence")?.let { it.toIntOrNull() ?: 999 }
                } else if (parser.isTextNode() && !parser.text.isNullOrBlank()) {
                    parser.readTrimmedText()
                } else if (parser.isEndTag()) {
                    break
                }

                // Case 1: Is this a start of Wrapper/InLine
                1 -> if (parser.isStartTag()) {
                    // The first holder wins, so later InLine or Wrapper children are ignored; a
                    // Wrapper whose read gives null leaves the cell empty, and a later sibling can
                    // still fill it.
                    if (adNodes.element == null) {
                        adNodes.element = when (parser.name) {
                            "InLine" -> InlineAdNode(readInlineAd(parser))
                            "Wrapper" -> readWrapperAd(parser)?.let { AdSessionHolder(it) }
                            else -> null
                        }
                    }
                }
            }
            parser.next()
        }
    }
}
