/*
 * Walks one XML element with an XmlPullParser and stores what it finds in holders the caller
 * passes in. The followAdditionalWrappers attribute and the VASTAdTagURI text go into Ref objects.
 * Impressions, error texts, creatives and extensions are appended to lists. Control is driven by
 * depth relative to the starting tag. Events at that depth read the attribute or end the walk.
 * Direct children are dispatched by name to helper parsers. Deeper events match no branch and are
 * stepped over.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import kotlin.jvm.internal.Ref

suspend fun CoroutineScope.parseVastAd(
  xmlPullParser: XmlPullParser,
  followWrappers: Ref.ObjectRef<Boolean?>,
  adTagUri: Ref.ObjectRef<String?>,
  extensions: MutableList<Extension>,
  impressions: MutableList<ImpressionTracker>,
  errors: MutableList<String>,
  linearCreativeBuilders: MutableList<Any?>,
) {
  // Throws if the coroutine has been cancelled, before any parsing starts.
  ensureActive()

  // At document start, jump to the first tag so the start-tag check below can pass.
  if (xmlPullParser.isStartDocument()) xmlPullParser.nextTag()
  if (xmlPullParser.isEndDocument()) {
    return
  }

  if (!xmlPullParser.isStartTag()) {
    throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
  }

  val startLevel = xmlPullParser.depth
  // For example, starting at depth 3, children arrive at depth 4 and grandchildren at depth 5 fall
  // through untouched.
  while (xmlPullParser.depth >= startLevel) {

    when (xmlPullParser.depth - startLevel) {
      0 -> { // events on the current tag level
        when {
          xmlPullParser.isStartTag() -> {
            // A missing attribute stores null; any value other than "true" (case ignored) stores
            // false.
            followWrappers.element = xmlPullParser.attributeValue("followAdditionalWrappers")?.toBoolean()
          }
          xmlPullParser.isText() && xmlPullParser.getText()?.isNotBlank() == true -> {
            ParserUtils.checkText(xmlPullParser, "getText(...)")
          }
          xmlPullParser.isEndTag() -> break
        }
      }

      1 -> { // events on the inner tags level
        val tagName = xmlPullParser.name
        if (xmlPullParser.isStartTag() && tagName != null) {
          when (tagName) {
            "VASTAdTagURI" -> {
              adTagUri.element = xmlPullParser.readTextContent()
            }
            "AdVerifications" -> extensions.addAll(xmlPullParser.parseAdVerifications())
            "Impression" -> {
              xmlPullParser.parseImpression()?.let { impressions.add(it) }
            }
            "Error" -> {
              xmlPullParser.readTextContent()?.let { errors.add(it) }
            }
            "Creatives" -> {
              linearCreativeBuilders.addAll(xmlPullParser.parseCreatives(false))
            }
            "Extensions" -> extensions.addAll(xmlPullParser.parseExtensions())
          }
        }
      }
    }
    // Advances one event per pass. The starting element's end tag has the start depth, so it
    // breaks out above before the loop could leave.
    xmlPullParser.next()
  }
}
