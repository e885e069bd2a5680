/*
 * Builds a coroutine body that scans the current start tag's subtree and adds each direct Tracking
 * child to the list, checking for cancellation once on entry.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Walks the events of the current start tag and adds every parsed direct `Tracking` child to [events].
 */
internal fun collectTrackingEvents(
  parser: XmlPullParser,
  events: ArrayList<TrackingEvent>,
): suspend CoroutineScope.() -> Unit = collect@{
  ensureActive()
  if (parser.isStartDocument()) {
    parser.nextTag()
  }
  if (parser.isEndDocument()) {
    return@collect
  }
  if (!parser.isStartTag()) {
    throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
  }
  // Events more than one level below this depth are skipped, and dropping below it ends the walk.
  val startDepth = parser.depth
  while (true) {
    if (parser.depth < startDepth) {
      return@collect
    }
    val relativeDepth = parser.depth - startDepth
    if (relativeDepth != 0) {
      if (relativeDepth == 1 && parser.isStartTag() && parser.name == "Tracking") {
        parser.parseTracking()?.let { events.add(it) }
      }
    } else if (!parser.isStartTag()) {
      // Non-blank text directly inside the tag goes to handleText, and the matching end tag stops
      // the loop.
      if (parser.isText() && !parser.text.isNullOrBlank()) {
        parser.handleText()
      } else if (parser.isEndTag()) {
        return@collect
      }
    }
    parser.next()
  }
}
