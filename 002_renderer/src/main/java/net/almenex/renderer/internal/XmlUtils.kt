/*
 * XmlPullParser extensions the VAST element walkers call (event tests, attribute reads, and the
 * per-element readers), all forwarding to XmlParserUtils or to the walkers of this package, plus
 * the shared VastParser instance. readXml reads a whole VAST document.
 */
package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import org.xmlpull.v1.XmlPullParser

internal object XmlUtils {
    /** The one parser the VAST sessions share; it keeps no state between calls. */
    val parser: VastParser = VastParser()
}

/** Reads a VAST document: its version and its ads, or null when it holds no VAST tag. */
internal suspend fun readXml(parser: XmlPullParser): LabeledList? = coroutineScope {
    val version = Ref.ObjectRef<String?>()
    val error = Ref.ObjectRef<String?>()
    val ads = ArrayList<IdentifiedState>()
    iterateCurrentTagEvents(parser, this, version, error, ads)
    if (version.element == null && ads.isEmpty() && error.element == null) null
    else LabeledList(version.element, ads)
}

/**
 * [readWrapperAd] in continuation-passing form, re-entered by SuspendStateContinuation (see
 * XmlParserUtils.readDocument).
 */
@Suppress("UNCHECKED_CAST")
internal fun xmlParserUtils(parser: XmlPullParser?, continuation: Continuation<Any?>): Any? {
    if (continuation is SuspendStateContinuation && continuation.label and Int.MIN_VALUE != 0) {
        continuation.label -= Int.MIN_VALUE
        return (continuation.result as Result<Any?>).getOrThrow()
    }
    return (suspend { readWrapperAd(parser!!) }).startCoroutineUninterceptedOrReturn(SuspendStateContinuation(continuation))
}

// Before the element: the document start, or whitespace just before the tag.
internal fun XmlPullParser.isStartDocument(): Boolean = XmlParserUtils.isStartDocument(this)
internal fun XmlPullParser.isAtStartDocument(): Boolean = XmlParserUtils.isStartDocument(this)
internal val XmlPullParser.isPreamble: Boolean get() = XmlParserUtils.isStartDocument(this)
internal val XmlPullParser.isWhitespaceEvent: Boolean get() = XmlParserUtils.isAtTextOrWhitespace(this)
internal fun XmlPullParser.isWhitespaceText(): Boolean = XmlParserUtils.isAtTextOrWhitespace(this)
internal fun XmlPullParser.isAtWhitespace(): Boolean = XmlParserUtils.isAtTextOrWhitespace(this)

internal fun XmlPullParser.isEndDocument(): Boolean = XmlParserUtils.isEndDocument(this)
internal val XmlPullParser.isEndDocument: Boolean @JvmName("isEndDocumentProperty") get() = XmlParserUtils.isEndDocument(this)
internal fun XmlPullParser.isEndOfDocument(): Boolean = XmlParserUtils.isEndDocument(this)
internal val XmlPullParser.isEndOfDocument: Boolean @JvmName("isEndOfDocumentProperty") get() = XmlParserUtils.isEndDocument(this)
internal fun XmlPullParser.isAtEndDocument(): Boolean = XmlParserUtils.isEndDocument(this)

internal fun XmlPullParser.isStartTag(): Boolean = XmlParserUtils.isStartTag(this)
internal val XmlPullParser.isStartTag: Boolean @JvmName("isStartTagProperty") get() = XmlParserUtils.isStartTag(this)
internal fun XmlPullParser.isAtStartTag(): Boolean = XmlParserUtils.isStartTag(this)

internal fun XmlPullParser.isEndTag(): Boolean = XmlParserUtils.isEndTag(this)
internal val XmlPullParser.isEndTag: Boolean @JvmName("isEndTagProperty") get() = XmlParserUtils.isEndTag(this)
internal fun XmlPullParser.isAtEndTag(): Boolean = XmlParserUtils.isEndTag(this)

internal fun XmlPullParser.isText(): Boolean = XmlParserUtils.isText(this)
internal val XmlPullParser.isText: Boolean @JvmName("isTextProperty") get() = XmlParserUtils.isText(this)
internal fun XmlPullParser.isTextEvent(): Boolean = XmlParserUtils.isText(this)
internal val XmlPullParser.isTextEvent: Boolean @JvmName("isTextEventProperty") get() = XmlParserUtils.isText(this)
internal fun XmlPullParser.isTextNode(): Boolean = XmlParserUtils.isText(this)
internal fun XmlPullParser.isAtTextTag(): Boolean = XmlParserUtils.isText(this)

internal fun XmlPullParser.getAttributeValue(name: String): String? = XmlParserUtils.attributeValue(this, name)
internal fun XmlPullParser.getAttribute(name: String): String? = XmlParserUtils.attributeValue(this, name)
internal fun XmlPullParser.attribute(name: String): String? = XmlParserUtils.attributeValue(this, name)
internal fun XmlPullParser.attr(name: String): String? = XmlParserUtils.attributeValue(this, name)

/** Stray text directly inside an element is read, trimmed and dropped. */
internal fun XmlPullParser.readTrimmedText() = XmlTextUtils.readTrimmedText(this)
internal fun XmlPullParser.handleText() = XmlTextUtils.readTrimmedText(this)
internal fun handleUnexpectedText(parser: XmlPullParser) = XmlTextUtils.readTrimmedText(parser)

internal suspend fun XmlPullParser.readText(): String? = XmlParserUtils.readText(this)
internal suspend fun XmlPullParser.readElementText(): String? = XmlParserUtils.readText(this)
internal suspend fun XmlPullParser.readTrackingText(): String? = XmlParserUtils.readText(this)
internal suspend fun XmlPullParser.readErrorUrl(): String? = XmlParserUtils.readText(this)

/** <Impression>: its URL text. */
internal suspend fun XmlPullParser.readImpression(): TextValue? = coroutineScope {
    val id = Ref.ObjectRef<String?>()
    val text = Ref.ObjectRef<String?>()
    XmlTagIterator(this@readImpression, id, text).iterate(this)
    text.element?.let { TextValue(it) }
}

/** <ClickThrough>, <ClickTracking> or <CustomClick>: its URL text. */
internal suspend fun XmlPullParser.readContentId(): ContentId? = coroutineScope {
    val id = Ref.ObjectRef<String>()
    val text = Ref.ObjectRef<String>()
    TagIterator(this@readContentId, id, text).run(this)
    text.element?.let { ContentId(it) }
}

/** <AdVerifications>: one triple (vendor, script URL, parameters) per <Verification> with a script. */
internal suspend fun XmlPullParser.readVerifications(): List<StringTriple> {
    val result = ArrayList<StringTriple>()
    XmlParserUtils.forEachChild(this) { name ->
        if (name == "Verification") readVerification()?.let { result.add(it) }
    }
    return result
}

internal suspend fun XmlPullParser.readAdVerifications(): List<StringTriple> = readVerifications()

/** <Verification>: the vendor attribute, its JavaScriptResource and VerificationParameters. */
internal suspend fun XmlPullParser.readVerification(): StringTriple? = coroutineScope {
    val vendor = XmlParserUtils.attributeValue(this@readVerification, "vendor")
    val script = Ref.ObjectRef<String?>()
    val parameters = Ref.ObjectRef<String?>()
    val tracking = Ref.ObjectRef<HashMap<String, MutableList<String>>>()
    tracking.element = HashMap()
    VastCompanionParser(this@readVerification, script, parameters, tracking).parse(this)
    script.element?.let { StringTriple(vendor, it, parameters.element) }
}

/** <Extensions>: the verifications of its Extension type="AdVerifications" children. */
internal suspend fun XmlPullParser.readExtensions(): List<StringTriple> = coroutineScope {
    val result = ArrayList<StringTriple>()
    iterateTagEvents(this@readExtensions, result)
    result
}

/** <TrackingEvents> of a Verification: the verificationNotExecuted URL, by event name. */
internal suspend fun XmlPullParser.readTrackingEvents(): HashMap<String, MutableList<String>> = coroutineScope {
    val notExecuted = Ref.ObjectRef<String?>()
    iterateTrackingEvents(this@readTrackingEvents, notExecuted)
    val result = HashMap<String, MutableList<String>>()
    notExecuted.element?.let { result["verificationNotExecuted"] = mutableListOf(it) }
    result
}

/** <Tracking>: event type, offset and URL; null for an unknown event or an empty URL. */
internal suspend fun XmlPullParser.parseTracking(): TrackingEvent? = coroutineScope {
    val event = Ref.ObjectRef<TrackingEventType?>()
    val offset = Ref.ObjectRef<OffsetSpec?>()
    val url = Ref.ObjectRef<String?>()
    iterateCurrentTagEvents(this@parseTracking, event, offset, url)
    val type = event.element
    val text = url.element
    if (type != null && text != null) TrackingEvent(type, text, offset.element) else null
}

internal suspend fun XmlPullParser.readIcon(): Candidate? = XmlParserUtils.readIcon(this)

/** <Creatives>: a LinearCreative for each <Linear>, a Creative for each <Companion>. */
internal suspend fun XmlPullParser.readCreatives(isInline: Boolean): List<Any> {
    val result = ArrayList<Any>()
    XmlParserUtils.forEachChild(this) { name ->
        if (name == "Creative") {
            XmlParserUtils.forEachChild(this) { child ->
                when (child) {
                    "Linear" -> result.add(readLinear(isInline))
                    "CompanionAds" -> {
                        val companions = ArrayList<Creative>()
                        iterateCurrentTagEvents(companions)
                        result.addAll(companions)
                    }
                }
            }
        }
    }
    return result
}

/** <Linear>: skip offset, duration, media files, tracking, video clicks and icons. */
internal suspend fun XmlPullParser.readLinear(isInline: Boolean): LinearCreative = coroutineScope {
    val parser = this@readLinear
    val skipOffset = parser.attr("skipoffset")?.parseOffset()
    var duration: Long? = null
    val mediaFiles = ArrayList<MediaFile>()
    val tracking = ArrayList<TrackingEvent>()
    var clicks: VideoClicks? = null
    val icons = ArrayList<Candidate>()
    XmlParserUtils.forEachChild(parser) { name ->
        when (name) {
            "Duration" -> duration = (parser.readText()?.parseOffset() as? OffsetMillis)?.millis
            "MediaFiles" -> if (isInline) XmlParserUtils.forEachChild(parser) { child ->
                if (child == "MediaFile") parser.readMediaFile()?.let { mediaFiles.add(it) }
            }
            "TrackingEvents" -> collectTrackingEvents(parser, tracking).invoke(this)
            "VideoClicks" -> {
                val clickThrough = Ref.ObjectRef<ContentId?>()
                val clickTrackings = ArrayList<ContentId>()
                val customClicks = ArrayList<ContentId>()
                ClickTagsParser(parser, clickThrough, clickTrackings, customClicks).parse()
                clicks = VideoClicks(clickThrough.element?.value, clickTrackings.map { c -> c.value })
            }
            "Icons" -> IconParser(parser, icons).parse(this)
        }
    }
    LinearCreative(skipOffset, duration, mediaFiles, tracking, clicks, icons)
}

/** <MediaFile>: its URL text and its type, size and bitrate attributes; null without a URL. */
internal suspend fun XmlPullParser.readMediaFile(): MediaFile? {
    val type = attr("type") ?: ""
    val width = attr("width")?.toIntOrNull()
    val height = attr("height")?.toIntOrNull()
    val bitrate = attr("bitrate")?.toIntOrNull()
    val minBitrate = attr("minBitrate")?.toIntOrNull()
    val maxBitrate = attr("maxBitrate")?.toIntOrNull()
    val url = readText() ?: return null
    return MediaFile(url, type, width, height, bitrate, minBitrate, maxBitrate)
}

/** <InLine>: its impressions, error URLs, creatives and verifications. */
internal suspend fun readInlineAd(parser: XmlPullParser): InlineAdSource {
    val verifications = ArrayList<StringTriple>()
    val impressions = ArrayList<TextValue>()
    val errorUrls = ArrayList<String>()
    val creatives = ArrayList<Any>()
    AdTagParser(parser, verifications, impressions, errorUrls, creatives).parse()
    return InlineAdSource(impressions, errorUrls, creatives, verifications)
}

/** <Wrapper>: the next tag URI and what the wrapper adds; null without a VASTAdTagURI. */
internal suspend fun readWrapperAd(parser: XmlPullParser): WrapperAd? {
    val follow = Ref.ObjectRef<Boolean?>()
    val uri = Ref.ObjectRef<String?>()
    val verifications = ArrayList<StringTriple>()
    val impressions = ArrayList<TextValue>()
    val errorUrls = ArrayList<String>()
    val creatives = ArrayList<Any>()
    WrapperElementParser(parser, follow, uri, verifications, impressions, errorUrls, creatives).parse()
    val tagUri = uri.element ?: return null
    return WrapperAd(tagUri, follow.element, impressions, errorUrls, creatives, verifications)
}

/**
 * A VAST time offset: "HH:MM:SS" or "HH:MM:SS.mmm" gives millis, "n%" a percent; null otherwise.
 */
internal fun String.parseOffset(): OffsetSpec? {
    val value = trim()
    if (value.endsWith("%")) {
        return value.dropLast(1).trim().toIntOrNull()?.let { OffsetPercent(it) }
    }
    val parts = value.split(":")
    if (parts.size != 3) return null
    val hours = parts[0].toLongOrNull() ?: return null
    val minutes = parts[1].toLongOrNull() ?: return null
    val seconds = parts[2].toDoubleOrNull() ?: return null
    return OffsetMillis(hours * 3_600_000L + minutes * 60_000L + Math.round(seconds * 1000.0))
}
