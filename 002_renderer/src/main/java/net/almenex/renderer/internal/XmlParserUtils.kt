/*
 * Pull-parser helpers of the VAST reader: event-type tests, attribute reads, and the readers that
 * turn one element into its model by running the element walkers of this package (each walker
 * fills Ref cells or lists, the reader builds the value from them). Every reader starts on the
 * element's START_TAG and leaves the parser on its END_TAG, so the walker of the parent moves on
 * with its own next().
 */
package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal object XmlParserUtils {

    fun isStartDocument(parser: XmlPullParser): Boolean = parser.eventType == XmlPullParser.START_DOCUMENT

    /** A walk may begin before the element: at the document start the parser moves to the first tag. */
    fun needsNextTag(parser: XmlPullParser): Boolean = isStartDocument(parser)

    fun shouldSkipToNextTag(parser: XmlPullParser): Boolean = isStartDocument(parser)

    /** Whitespace-only text (or ignorable whitespace) just before the element. */
    fun isAtTextOrWhitespace(parser: XmlPullParser): Boolean =
        parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE ||
            (parser.eventType == XmlPullParser.TEXT && parser.isWhitespace)

    fun isEndDocument(parser: XmlPullParser): Boolean = parser.eventType == XmlPullParser.END_DOCUMENT

    fun isEndOfDocument(parser: XmlPullParser): Boolean = isEndDocument(parser)

    fun isEnd(parser: XmlPullParser): Boolean = isEndDocument(parser)

    fun isAtEnd(parser: XmlPullParser): Boolean = isEndDocument(parser)

    fun isStartTag(parser: XmlPullParser): Boolean = parser.eventType == XmlPullParser.START_TAG

    fun isEndTag(parser: XmlPullParser): Boolean = parser.eventType == XmlPullParser.END_TAG

    fun isEndOfCurrentTag(parser: XmlPullParser): Boolean = isEndTag(parser)

    fun isText(parser: XmlPullParser): Boolean = parser.eventType == XmlPullParser.TEXT

    fun isTextEvent(parser: XmlPullParser): Boolean = isText(parser)

    /** The attribute's value on the current start tag, or null when it is absent. */
    fun attributeValue(parser: XmlPullParser, name: String): String? = parser.getAttributeValue(null, name)

    fun readAttribute(parser: XmlPullParser, name: String): String? = attributeValue(parser, name)

    /*
     * Continuation-passing entries of readers, re-entered by their frames (ReadDocumentContinuation,
     * SuspendContinuation, MultiRefContinuation, ListContinuation): a first call starts the
     * reader with a new frame as its completion; a resumed frame (label sign bit set) hands back
     * the reader's result, which the frame then passes on to its own completion.
     */

    /** [readXml] in continuation-passing form. */
    @Suppress("UNCHECKED_CAST")
    fun readDocument(parser: XmlPullParser?, continuation: Continuation<Any?>): Any? {
        if (continuation is ReadDocumentContinuation && continuation.labelState and Int.MIN_VALUE != 0) {
            continuation.labelState -= Int.MIN_VALUE
            return (continuation.result as Result<Any?>).getOrThrow()
        }
        return (suspend { readXml(parser!!) }).startCoroutineUninterceptedOrReturn(ReadDocumentContinuation(continuation))
    }

    /** [readText] in continuation-passing form. */
    @Suppress("UNCHECKED_CAST")
    fun parseValue(parser: XmlPullParser?, continuation: Continuation<Any?>): Any? {
        if (continuation is SuspendContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            return (continuation.result as Result<Any?>).getOrThrow()
        }
        return (suspend { readText(parser!!) }).startCoroutineUninterceptedOrReturn(SuspendContinuation(continuation))
    }

    /** [readCompanionEntry] in continuation-passing form. */
    @Suppress("UNCHECKED_CAST")
    fun parseValues(parser: XmlPullParser?, continuation: Continuation<Any?>): Any? {
        if (continuation is MultiRefContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            return (continuation.result as Result<Any?>).getOrThrow()
        }
        return (suspend { readCompanionEntry(parser!!) }).startCoroutineUninterceptedOrReturn(MultiRefContinuation(continuation))
    }

    /** [readVerifications] in continuation-passing form. */
    @Suppress("UNCHECKED_CAST")
    fun collectItems(parser: XmlPullParser?, continuation: Continuation<Any?>): Any? {
        if (continuation is ListContinuation && continuation.state and Int.MIN_VALUE != 0) {
            continuation.state -= Int.MIN_VALUE
            return (continuation.result as Result<Any?>).getOrThrow()
        }
        return (suspend { readVerifications(parser!!) }).startCoroutineUninterceptedOrReturn(ListContinuation(continuation))
    }

    /** One <Ad>: its sequence and the InLine or Wrapper holder; null when it holds neither. */
    suspend fun readAdElement(parser: XmlPullParser): IdentifiedState? {
        val adId = Ref.ObjectRef<String?>()
        val sequence = Ref.ObjectRef<Int?>()
        val node = Ref.ObjectRef<HolderBase?>()
        AdElementParser(parser, adId, sequence, node).parse()
        return node.element?.let { IdentifiedState(sequence.element, it) }
    }

    suspend fun readVerifications(parser: XmlPullParser): List<StringTriple> = parser.readVerifications()

    /** The root <Error> URL. */
    suspend fun readErrorElement(parser: XmlPullParser): String? = readText(parser)

    /** Trimmed direct text of the current element, or null when it has none. */
    suspend fun readText(parser: XmlPullParser): String? {
        val text = Ref.ObjectRef<String?>()
        parser.iterateCurrentTagEvents(text)
        return text.element
    }

    /**
     * One <Companion>: size, apiFramework (kept as the text the selector skips on, since such a
     * companion needs an API the SDK does not run), resources, clicks and creativeView tracking.
     */
    suspend fun readCompanionEntry(parser: XmlPullParser): Creative? {
        val width = attributeValue(parser, "width")?.toIntOrNull()
        val height = attributeValue(parser, "height")?.toIntOrNull()
        val apiFramework = attributeValue(parser, "apiFramework")
        val resources = ArrayList<AbstractRendererEvent>()
        val clickThrough = Ref.ObjectRef<String?>()
        val clickTrackings = ArrayList<String?>()
        val tracking = ArrayList<TrackingEvent>()
        forEachChild(parser) { name ->
            when (name) {
                "StaticResource", "HTMLResource", "IFrameResource" ->
                    readResource(parser, name)?.let { resources.add(it) }
                "CompanionClickThrough" -> clickThrough.element = readText(parser)
                "CompanionClickTracking" -> readText(parser)?.let { clickTrackings.add(it) }
                "TrackingEvents" -> coroutineScope { collectTrackingEvents(parser, tracking).invoke(this) }
            }
        }
        val clicks = VideoClicks(clickThrough.element, clickTrackings)
        // Only creativeView is tracked for a companion.
        return Creative(
            width, height, apiFramework, clicks,
            tracking.filter { it.event == TrackingEventType.CreativeView }, resources,
        )
    }

    /** One <Icon>: its apiFramework (as for a companion), resource, clicks and view tracking. */
    suspend fun readIcon(parser: XmlPullParser): Candidate? {
        val apiFramework = attributeValue(parser, "apiFramework")
        var resource: AbstractRendererEvent? = null
        val clickThrough = Ref.ObjectRef<String?>()
        val clickTrackings = ArrayList<String>()
        val viewTrackings = ArrayList<String>()
        forEachChild(parser) { name ->
            when (name) {
                "StaticResource", "HTMLResource", "IFrameResource" ->
                    readResource(parser, name)?.let { if (resource == null) resource = it }
                "IconClicks" -> coroutineScope { IconClickParser(parser, clickThrough, clickTrackings).parse(this) }
                "IconViewTracking" -> readText(parser)?.let { viewTrackings.add(it) }
            }
        }
        val res = resource ?: return null
        return Candidate(apiFramework, res, VideoClicks(clickThrough.element, clickTrackings), clickThrough.element, viewTrackings)
    }

    /**
     * A companion or icon resource: A holds HTML markup, B an iframe URL, C a static resource URL
     * with its creative type (Image for image/..., JS for a script, null for any other type).
     */
    suspend fun readResource(parser: XmlPullParser, name: String): AbstractRendererEvent? {
        val creativeType = attributeValue(parser, "creativeType")
        val value = readText(parser) ?: return null
        return when (name) {
            "HTMLResource" -> ContentSourceA(CreativeId(value))
            "IFrameResource" -> ContentSourceB(TrackingId(value))
            else -> ContentSourceC(
                TaggedValue(
                    value,
                    when {
                        creativeType == null -> null
                        creativeType.startsWith("image", ignoreCase = true) -> ResourceType.Image
                        creativeType.contains("javascript", ignoreCase = true) -> ResourceType.JS
                        else -> null
                    },
                ),
            )
        }
    }

    /**
     * Runs [block] for each direct child start tag of the current element, and returns on the
     * element's own end tag, the same depth walk as the walkers of this package.
     */
    suspend fun forEachChild(parser: XmlPullParser, block: suspend (String) -> Unit) {
        currentCoroutineContext().ensureActive()
        if (isStartDocument(parser)) parser.nextTag()
        if (isEndDocument(parser)) return
        if (!isStartTag(parser)) {
            throw XmlPullParserException("iterateCurrentTagEvents call is allowed only for START_TAG event")
        }
        val startDepth = parser.depth
        while (parser.depth >= startDepth) {
            when (parser.depth - startDepth) {
                0 -> if (isEndTag(parser)) return
                1 -> if (isStartTag(parser)) block(parser.name)
            }
            parser.next()
        }
    }
}
