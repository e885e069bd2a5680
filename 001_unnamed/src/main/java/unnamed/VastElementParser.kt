/*
 * Reads an element's id and sequence attributes and selects an InLine or Wrapper child as the ad
 * unit, writing every result into Ref holders supplied by the caller. It uses a depth-relative
 * walk. Start-level events read attributes or end the loop. Direct children are dispatched by
 * name. Deeper events are skipped until the element's own end tag.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import kotlin.jvm.internal.Ref

suspend fun CoroutineScope.parseVastElements(
  xmlPullParser: XmlPullParser,
  id: Ref.ObjectRef<String?>,
  sequence: Ref.ObjectRef<Int?>,
  adUnit: Ref.ObjectRef<AdUnit?>,
) {

  ensureActive()

  if (xmlPullParser.isStartDocument()) {
    // Skips the document start and any non-tag events until the first start tag or the end of
    // input.
    do {
      xmlPullParser.next()
    } while (!xmlPullParser.isStartTag() && !xmlPullParser.isEndDocument())
  }
  if (xmlPullParser.isEndDocument()) return

  if (!xmlPullParser.isStartTag()) {
    throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
  }

  val startLevel = xmlPullParser.depth
  while (xmlPullParser.depth >= startLevel) {

    when (xmlPullParser.depth - startLevel) {
      0 -> { // events on the current tag level
        when {
          xmlPullParser.isStartTag() -> {
            id.element = xmlPullParser.attributeValue("id")
            // A present but non-numeric value becomes 999; sequence="abc" gives 999, while a
            // missing attribute stays null.
            sequence.element = xmlPullParser.attributeValue("sequence")?.let { it.toIntOrNull() ?: 999 }
          }
          xmlPullParser.isText() && xmlPullParser.getText()?.isNotBlank() == true -> {
            ParserUtils.checkText(xmlPullParser, "getText(...)")
          }
          xmlPullParser.isEndTag() -> break
        }
      }

      1 -> { // events on the inner tags level
        // Once an ad unit is set, later children are ignored. An unrecognised child, or a Wrapper
        // whose parse returns null, leaves it null, so a later child can still fill it.
        if (xmlPullParser.isStartTag() && adUnit.element == null) {
          when (xmlPullParser.name) {
            "InLine" -> {
              adUnit.element = InlineAdWrapper(xmlPullParser.parseInLine())
            }
            "Wrapper" -> {
              adUnit.element =
                xmlPullParser.parseWrapper()?.let { wrapper -> WrapperHolder(wrapper) }
            }
            else -> {
              adUnit.element = null
            }
          }
        }
      }
    }
    xmlPullParser.next()
  }
}
