/*
 * Walks one element's subtree as a suspending scope extension and stops when the element closes or
 * the parser leaves it. Only the element's own text and its direct Extension children of type
 * AdVerifications are acted on. Those children are passed, with the handlers, to
 * XmlTagEventIterator inside a nested coroutine scope.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Walks the events of the current element: text at its own depth is read, and direct
 * `Extension` children of type `AdVerifications` are parsed in a nested scope.
 */
internal suspend fun CoroutineScope.iterateTagEvents(
    xmlPullParser: XmlPullParser,
    handlers: ArrayList<StringTriple>,
) {
    ensureActive()
    if (XmlParserUtils.isStartDocument(xmlPullParser)) {
        xmlPullParser.nextTag()
    }
    if (XmlParserUtils.isEndDocument(xmlPullParser)) return
    if (!XmlParserUtils.isStartTag(xmlPullParser)) {
        throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
    }

    val currentElemDepth = xmlPullParser.depth
    // The first pass inspects the current start tag without advancing, so the element's own
    // START_TAG is seen at depth difference zero and skipped.
    var xmlNext = false
    while (true) {
        if (xmlNext) xmlPullParser.next()
        xmlNext = true
        if (xmlPullParser.depth < currentElemDepth) return
        // Events two or more levels down match neither branch and are simply advanced past.
        val depthDiff = xmlPullParser.depth - currentElemDepth
        if (depthDiff == 0) {
            when {
                XmlParserUtils.isStartTag(xmlPullParser) -> continue
                XmlParserUtils.isText(xmlPullParser).let { it && !xmlPullParser.text.isNullOrBlank() } ->
                    XmlTextUtils.readTrimmedText(xmlPullParser)

                XmlParserUtils.isEndTag(xmlPullParser) -> return
                else -> continue
            }
        } else if (depthDiff == 1) {
            // The type attribute is compared case-insensitively, so adverifications also
            // qualifies.
            if (XmlParserUtils.isStartTag(xmlPullParser) &&
                xmlPullParser.name == "Extension" &&
                XmlParserUtils.attributeValue(xmlPullParser, "type")
                    .equals("AdVerifications", ignoreCase = true)
            ) {
                coroutineScope {
                    iterateCurrentTagEvents(xmlPullParser, handlers)
                }
            }
        }
    }
}
