/*
 * Walks one ad XML element with a pull parser and sorts its direct children into lists owned by
 * the caller. AdVerifications and Extensions both feed verifications, alongside creatives, error
 * URLs and impressions, and null reads are dropped. Cancellation is checked once on entry, and
 * unknown child tags are ignored.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class AdTagParser(
  private val parser: XmlPullParser,
  private val verifications: ArrayList<StringTriple>,
  private val impressions: ArrayList<TextValue>,
  private val errorUrls: ArrayList<String>,
  private val creatives: ArrayList<Any>
) {

  suspend fun parse() {
    currentCoroutineContext().ensureActive()
    if (parser.isPreamble) {
      parser.nextTag()
    }
    if (parser.isEndDocument) {
      return
    }
    // Depth tracking needs the element's opening tag, so a text or end-tag position is rejected
    // here.
    if (!parser.isStartTag) {
      throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
    }
    val startDepth = parser.depth
    while (parser.depth >= startDepth) {
      val depth = parser.depth - startDepth
      when {
        depth == 0 -> when {
          parser.isStartTag -> {
            // keep parsing
          }
          parser.isText && !parser.text.isNullOrBlank() -> {
            parser.readTrimmedText()
          }
          // Depth 0 with an end tag closes the element being parsed. Returning here leaves the
          // parser on that end tag, so the caller's next() moves past it.
          parser.isEndTag -> return
          else -> {
            // keep parsing
          }
        }
        depth == 1 && parser.isStartTag -> when (parser.name) {
          "AdVerifications" -> verifications += parser.readVerifications()
          "Creatives" -> creatives.addAll(parser.readCreatives(true))
          "Extensions" -> verifications += parser.readExtensions()
          "Error" -> parser.readErrorUrl()?.let { errorUrls += it }
          "Impression" -> parser.readImpression()?.let { impressions += it }
          else -> {
            // skip that tag
          }
        }
      }
      parser.next()
    }
  }
}
