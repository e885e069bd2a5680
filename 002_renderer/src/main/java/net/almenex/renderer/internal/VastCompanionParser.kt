/*
 * Extracts companion script, verification parameters and tracking events from one XML element by
 * walking pull-parser events until that element closes. Results are not returned; each is written
 * into a caller-owned Ref cell, so the caller reads scriptRef, verificationRef and trackingRef
 * after parse finishes. The parser must sit on the element's start tag, or on whitespace just
 * before it.
 */
package net.almenex.renderer.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Parses the JavaScriptResource, VerificationParameters and TrackingEvents children of the current element.
 */
internal class VastCompanionParser(
    private val parser: XmlPullParser,
    private val scriptRef: Ref.ObjectRef<String?>,
    private val verificationRef: Ref.ObjectRef<String?>,
    private val trackingRef: Ref.ObjectRef<HashMap<String, MutableList<String>>>,
) {

    suspend fun parse(scope: CoroutineScope) {
        // Throws if the scope was cancelled, so no field is written for a cancelled parse.
        scope.ensureActive()
        if (parser.isAtWhitespace()) parser.nextTag()
        if (parser.isEndOfDocument()) return
        if (!parser.isStartTag()) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }
        // Depth of the element being parsed; its direct children sit at root + 1.
        val root = parser.depth
        while (true) {
            // Leaving the element by depth ends the walk even if its end tag was not seen at
            // offset 0.
            if (parser.depth < root) return
            when (parser.depth - root) {
                0 -> if (!parser.isStartTag()) {
                    // Non-blank text directly inside the element is read and its result dropped.
                    if (parser.isTextEvent() && !parser.text.isNullOrBlank()) {
                        XmlTextUtils.readTrimmedText(parser)
                    } else if (parser.isEndTag()) {
                        return
                    }
                }

                // Only direct children are dispatched; deeper events fall through to next() and
                // are skipped.
                1 -> if (parser.isStartTag()) {
                    when (parser.name) {
                        "VerificationParameters" -> verificationRef.element =
                            parser.readElementText()

                        "JavaScriptResource" -> {
                            // The attribute match is case-insensitive, so "OMID" also counts.
                            val apiFw = parser.getAttribute("apiFramework")
                            // An OMID script always wins; otherwise only the first script is kept
                            if (apiFw?.equals("omid", ignoreCase = true) == true ||
                                scriptRef.element == null
                            ) {
                                // If the element has no text, an earlier script is kept. For
                                // example, a plain first script is stored, a later OMID one
                                // replaces it, and a third plain one is dropped.
                                parser.readElementText()?.let { scriptRef.element = it }
                            } else {
                                // The text is read and discarded, so both branches consume the
                                // element the same way.
                                parser.readElementText()
                            }
                        }

                        "TrackingEvents" -> trackingRef.element =
                            parser.readTrackingEvents()
                    }
                }
            }
            parser.next()
        }
    }
}
