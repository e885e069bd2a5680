/*
 * Walks the element the parser is on and adds a LogEntry for each direct Companion child that
 * readCompanionEntry can read.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal suspend fun XmlPullParser.iterateCurrentTagEvents(
    results: ArrayList<Creative>,
) {
    // Checks for cancellation once, before parsing; the loop does not check again.
    currentCoroutineContext().ensureActive()

    if (XmlParserUtils.needsNextTag(this)) nextTag()

    if (XmlParserUtils.isAtEnd(this)) return
    if (!XmlParserUtils.isStartTag(this)) {
        throw XmlPullParserException(
            "iterateCurrentTagEvents call is allowed only for START_TAG event",
        )
    }

    // Records the depth at the start tag, since the element's own end tag reports the same depth
    // and relative depth 0 finds it that way.
    val startTagDepth = depth
    var parkMode = false

    while (!parkMode && depth >= startTagDepth) {
        val relativeDepthActivity = depth - startTagDepth
        when (relativeDepthActivity) {
            0 -> {
                if (!XmlParserUtils.isStartTag(this)) {
                    if (XmlParserUtils.isText(this) && !text.isNullOrBlank()) {
                        // The trimmed text is read but not kept.
                        XmlTextUtils.readTrimmedText(this)
                    } else if (XmlParserUtils.isEndTag(this)) {
                        // Stops without calling next, which leaves the parser on this element's
                        // end tag.
                        parkMode = true
                    }
                }
            }

            // Only direct children are checked, and deeper tags and child end tags are stepped
            // over.
            1 ->
                if (XmlParserUtils.isStartTag(this)) {
                    if (name == "Companion") {
                        XmlParserUtils.readCompanionEntry(this)?.let { entry ->
                            results.add(entry)
                        }
                    }
                }
        }
        if (!parkMode) next()
    }
}
