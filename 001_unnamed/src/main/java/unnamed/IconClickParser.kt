package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

// Walks the children of the current tag, collecting the click-through URL and the click tracking URLs
class IconClickParser(
  private val parser:XmlPullParser,
  private val resultRef:Ref.ObjectRef<String?>,
  private val clickTrackers:ArrayList<String>
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
      // Ensure that we only proceed if the coroutine has not been cancelled.
      scope.ensureActive()
  
      // A parser still at document start is moved to its first tag. At document end there is
      // nothing to read.
      if (XmlParsing.isStartDocument(parser)) parser.nextTag()
      if (XmlParsing.isEndDocument(parser)) return
      if (!XmlParsing.isStartTag(parser)) {
          throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
      }
  
      // Depth zero relative to startDepth is the tag itself and depth one is its direct children.
      // Deeper descendants are passed over.
      val startDepth = parser.depth
      while (parser.depth >= startDepth) {
          when (parser.depth - startDepth) {
              0 -> if (!XmlParsing.isStartTag(parser)) {
                  when {
                      // non-blank text directly inside the tag is read and ignored
                      XmlParsing.isText(parser) && !parser.text.isNullOrBlank() -> parser.text
                      // Reaching the closing tag of the starting element ends the walk.
                      XmlParsing.isEndTag(parser) -> return
                  }
              }
              1 -> if (XmlParsing.isStartTag(parser)) {
                  // A later IconClickThrough overwrites an earlier one. Each IconClickTracking is
                  // appended, and null text is skipped.
                  when (parser.name) {
                      "IconClickThrough" -> resultRef.element = XmlParsing.readText(parser)
                      "IconClickTracking" -> XmlParsing.readText(parser)?.let(clickTrackers::add)
                  }
              }
          }
          parser.next()
      }
  }
}
