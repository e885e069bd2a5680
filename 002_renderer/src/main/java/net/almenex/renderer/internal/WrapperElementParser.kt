/*
 * Walks one <Wrapper> element and appends what it finds to caller-owned output. The
 * followAdditionalWrappers flag and the ad tag URI go into Ref.ObjectRef cells. Impressions, error
 * URLs, creatives and verifications are added to mutable lists. The lists are only appended to,
 * never cleared, so passing the same lists for several wrappers piles up their entries. As in the
 * Ad parser, parsing must begin on a start tag and ends at the matching end tag.
 */
package net.almenex.renderer.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class WrapperElementParser(
    private val parser: XmlPullParser,
    private val followAdditionalWrappers: Ref.ObjectRef<Boolean?>,
    private val vastAdTagUri: Ref.ObjectRef<String?>,
    private val verifications: MutableList<StringTriple>,
    private val impressions: MutableList<TextValue>,
    private val errorUrls: MutableList<String>,
    private val creatives: MutableList<Any>
) {
    suspend fun parse() {
        currentCoroutineContext().ensureActive()
        if (parser.isWhitespaceText()) {
            // in case of whitespace content
            parser.nextTag() // ignore whitespace and move to element-to-parse
        }

        if (parser.isEndDocument) return
        if (!parser.isStartTag()) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }

        val startDepth = parser.depth
        while (parser.depth >= startDepth) {
            val currentDepth = parser.depth - startDepth
            when (currentDepth) {
                // Case 0: Process attributes of the current <Wrapper> tag itself.
                0 -> if (parser.isStartTag()) {
                    // An absent attribute gives null; a present value becomes true only when it
                    // equals "true", ignoring case, and anything else gives false.
                    followAdditionalWrappers.element = parser.attribute("followAdditionalWrappers")?.toBoolean()
                } else if (parser.isTextNode() && !parser.text.isNullOrBlank()) {
                    parser.readTrimmedText()
                } else if (parser.isEndTag()) {
                    break
                }

                // Case 1: Is this a direct child of <Wrapper>?
                1 -> if (parser.isStartTag()) {
                    // A repeated VASTAdTagURI overwrites the earlier one, while repeated
                    // Impression and Error children each append; Extensions output is collected
                    // into the verifications list.
                    when (parser.name) {
                        "Extensions" -> verifications.addAll(parser.readExtensions())
                        "VASTAdTagURI" -> vastAdTagUri.element = parser.readText()
                        "Impression" -> parser.readImpression()?.let { impressions += it }
                        "Error" -> parser.readText()?.let { errorUrls += it }
                        "Creatives" -> creatives.addAll(parser.readCreatives(isInline = false))
                        "AdVerifications" -> verifications += parser.readAdVerifications()
                        else -> null // other children are ignored
                    }
                }
            }
            parser.next()
        }
    }
}
