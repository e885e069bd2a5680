/*
 * Walks one XML element with a pull parser and collects click content ids from its direct children
 * into holders owned by the caller: a ref for the click-through and two lists. The parser must sit
 * on a start tag, or in the preamble before one. Cancellation is checked once on entry, and the
 * loop returns at the element's own end tag.
 */
package net.almenex.renderer.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class ClickTagsParser(
  private val parser: XmlPullParser,
  private val clickThroughRef: Ref.ObjectRef<ContentId?>,
  private val clickTrackings: ArrayList<ContentId>,
  private val customClicks: ArrayList<ContentId>
) {
  suspend fun parse() {
    currentCoroutineContext().ensureActive()
    if (parser.isPreamble) {
      parser.nextTag()
    }
    if (parser.isEndDocument) {
      return
    }
    if (!parser.isStartTag) {
      throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
    }
    val startDepth = parser.depth
    // Depth is counted from the starting tag, so 0 is the element itself and 1 is a direct child.
    // The loop skips deeper events until depth drops below the start.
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
          parser.isEndTag -> return
          else -> {
            // keep parsing
          }
        }
        depth == 1 && parser.isStartTag -> {
          when (parser.name) {
            "ClickThrough" -> {
              // Each ClickThrough replaces the previous value, including with null, so only the
              // last one read is kept.
              clickThroughRef.element = parser.readContentId()
            }
            "ClickTracking" -> {
              parser.readContentId()?.let { clickTrackings += it }
            }
            "CustomClick" -> {
              parser.readContentId()?.let { customClicks += it }
            }
          }
        }
        // continue parsing
      }
      parser.next()
    }
  }
}
