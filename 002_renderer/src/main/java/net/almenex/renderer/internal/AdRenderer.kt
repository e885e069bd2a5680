/*
 * Loads one VAST ad for playback. load parses the tag and walks its ads in document order: an
 * InLine ad gets its media file picked (the file whose estimated size best fits the size target
 * and whose frame best fits the screen), downloaded and wrapped with the tracking of the whole
 * wrapper chain; a Wrapper ad gets its VASTAdTagURI fetched and the fetched tag loaded the same
 * way, carrying what the wrapper adds. The first ad that yields a playable file wins. The outcome
 * is WrappedResult, DoneResult when ads were found but no media file could be used, or SkipResult
 * when there was no playable ad at all.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import net.almenex.renderer.logging.MNetLogger
import okhttp3.OkHttpClient
import java.io.File

internal class AdRenderer(
    /** Parses each VAST tag of the chain. */
    val parser: VastParser,
    /** Downloads media files into the activity's cache directory. */
    val okHttpClient: ActivityHttpClient,
    /** Fires tracking URLs. */
    val tracker: TrackingSender,
    /** Fetches wrapped VAST tags. */
    val httpClient: OkHttpClient,
    /** Window size in pixels, the frame media files are fitted to. */
    val screenData: ScreenData,
    /** Application context; null only where no context is known. */
    val context: Context?,
) {
    /** Elapsed-realtime millis at which the current load started. */
    private var loadStartedAtElapsedMillis: Long = 0L

    suspend fun load(vastXml: String): OutcomeBase {
        loadStartedAtElapsedMillis = SystemClock.elapsedRealtime()
        val parsed = parser.parseVast(vastXml)
        if (parsed !is WrappedFailure) {
            MNetLogger.e(TAG, "VAST parse failed")
            // The tag could not be read, so its Error URLs are taken from the raw text.
            val errorUrls = VastSessionFactory.errorRegex.findAll(vastXml)
                .map { it.groupValues[1].removePrefix("<![CDATA[").removeSuffix("]]>").trim() }.toList()
            reportError(errorUrls, CacheError.XML_PARSE_ERROR)
            return SkipResult.INSTANCE
        }
        return FetchAdLambda(this, parsed.error).invoke() as OutcomeBase
    }

    /**
     * Loads the ads of one parsed tag in document order and returns the first playable one.
     * [contentUrl] is the wrapper chain above this tag (null for the first tag), [timeout] the
     * media size target in megabytes.
     */
    suspend fun render(
        request: LabeledList,
        contentUrl: AdNodeConfig?,
        timeout: Double,
        appScreenData: ScreenData,
    ): OutcomeBase {
        val results = ArrayList<OutcomeBase>()
        val collector = AdTypeFlowCollector(FlowCollector { results.add(it) }, this, contentUrl, timeout, appScreenData)
        for (ad in request.items) {
            collector.emit(ad)
            val last = results.lastOrNull()
            if (last is WrappedResult) return last
        }
        return if (results.any { it is DoneResult }) DoneResult.INSTANCE else SkipResult.INSTANCE
    }

    /**
     * Follows one Wrapper: fetches its ad tag and loads it with the chain extended by this
     * wrapper. Null when the chain may not go on (too deep, a repeated tag URL, a parent that does
     * not follow additional wrappers) or the tag cannot be fetched or parsed.
     */
    suspend fun buildWrapperSource(
        wrapper: WrapperAd,
        parentConfig: AdNodeConfig?,
        creativeSize: Double,
        session: ScreenData,
    ): OutcomeBase? {
        val depth = (parentConfig?.wrapperDepth ?: 0) + 1
        if (depth > MAX_WRAPPER_DEPTH) {
            MNetLogger.e(TAG, "VAST wrapper chain deeper than $MAX_WRAPPER_DEPTH, stopped")
            return null
        }
        if (parentConfig != null && !parentConfig.followAdditionalWrappers) return null
        val used = parentConfig?.usedVastAdTagUrls ?: emptySet()
        if (wrapper.vastAdTagUrl in used) {
            MNetLogger.e(TAG, "VAST wrapper loop at ${wrapper.vastAdTagUrl}")
            return null
        }
        val parentData = parentConfig?.wrapperAdNodeData
        val chainErrorUrls = (parentData?.errorUrls ?: emptyList()) + wrapper.errorUrls
        val xml = try {
            withContext(Dispatchers.IO) { HttpBodyFetcher(wrapper, this@AdRenderer).fetch() }
        } catch (e: Exception) {
            MNetLogger.e(TAG, "VAST wrapper fetch failed: ${e.message}")
            reportError(chainErrorUrls, CacheError.WRAPPER_FETCH_FAILED)
            return null
        }
        val parsed = parser.parseVast(xml) as? WrappedFailure
            ?: return null.also { reportError(chainErrorUrls, CacheError.XML_PARSE_ERROR) }
        val aggregated = AggregatedWrapperChainAdData(
            (parentData?.impressions ?: emptyList()) + wrapper.impressions,
            chainErrorUrls,
            (parentData?.creativesPerWrapper ?: emptyList()) + wrapper.creatives,
            (parentData?.verifications ?: emptyList()) + wrapper.verifications,
        )
        val config = AdNodeConfig(depth, used + wrapper.vastAdTagUrl, wrapper.isWrapper ?: true, aggregated)
        return render(parsed.error, config, creativeSize, session)
    }

    /**
     * Makes one InLine ad playable: picks and downloads its media file and gathers its tracking
     * with that of the wrappers above it. DoneResult when no media file can be used.
     */
    suspend fun buildInlineSource(
        inline: InlineAdSource,
        wrapperData: AggregatedWrapperChainAdData?,
        creativeSize: Double,
        session: ScreenData,
    ): OutcomeBase? {
        val errorUrls = inline.errorUrls + (wrapperData?.errorUrls ?: emptyList())
        val linear = inline.creatives.filterIsInstance<LinearCreative>().firstOrNull { it.mediaFiles.isNotEmpty() }
            ?: return DoneResult.INSTANCE.also { reportError(errorUrls, CacheError.NO_MEDIA_FILE) }
        val sources = linear.mediaFiles.filterIsInstance<MediaFile>()
            .sortedWith(ScoreComparator(creativeSize, linear.duration, session.widthPx, session.heightPx))
        var picked: Pair<MediaFile, File>? = null
        val collector = CacheFilterCollector(FlowCollector { picked = it }, STREAMING_TYPES, this, sources)
        for (source in sources) {
            collector.emit(source)
            if (picked != null) break
        }
        val (media, file) = picked ?: return DoneResult.INSTANCE.also { reportError(errorUrls, CacheError.DOWNLOAD_FAILED) }

        val wrapperLinears = wrapperData?.creativesPerWrapper?.filterIsInstance<LinearCreative>() ?: emptyList()
        val allLinears = listOf(linear) + wrapperLinears
        val events = allLinears.flatMap { it.trackingList.filterIsInstance<TrackingEvent>() }
        fun urls(type: TrackingEventType) = events.filter { it.event == type }.map { it.url }
        val impressions = (inline.impressions + (wrapperData?.impressions ?: emptyList())).map { it.value }
        val clickUrls = allLinears.flatMap { it.extensions?.clickTrackers ?: emptyList() }.filterNotNull()
        val tracking = TrackingEvents(
            impressionUrls = impressions,
            startUrls = urls(TrackingEventType.Start),
            firstQuartileUrls = urls(TrackingEventType.FirstQuartile),
            midpointUrls = urls(TrackingEventType.Midpoint),
            thirdQuartileUrls = urls(TrackingEventType.ThirdQuartile),
            completeUrls = urls(TrackingEventType.Complete),
            viewableImpressionUrls = emptyList(),
            measurableImpressionUrls = emptyList(),
            fullyViewableImpressionUrls = emptyList(),
            viewUndefinedUrls = emptyList(),
            skipUrls = urls(TrackingEventType.Skip),
            clickUrls = clickUrls,
            creativeViewUrls = urls(TrackingEventType.CreativeView),
            closeUrls = urls(TrackingEventType.CloseLinear),
            resumeUrls = urls(TrackingEventType.Resume),
            pauseUrls = urls(TrackingEventType.Pause),
            muteUrls = urls(TrackingEventType.Mute),
            unmuteUrls = urls(TrackingEventType.UnMute),
            playerExpandUrls = urls(TrackingEventType.PlayerExpand),
            playerCollapseUrls = urls(TrackingEventType.PlayerCollapse),
            progressEvents = events.filter { it.event == TrackingEventType.Progress },
        )
        val ad = RenderLinear(
            skipOffset = linear.linear,
            localMediaResource = file,
            networkMediaResource = media.url,
            clickThroughUrl = linear.extensions?.clickThrough,
            tracking = tracking,
            renderIcon = AdSelector.selectCompanion(linear.icons),
            mediaWidthPx = media.width,
            mediaHeightPx = media.height,
            vastLoadStartedAtElapsedMillis = loadStartedAtElapsedMillis,
        )
        // The companion is picked among the inline ad's companions only.
        val companion = AdSelector.selectCreative(session, inline.creatives.filterIsInstance<Creative>())
        val verifications = inline.verifications +
            (wrapperData?.verifications?.filterIsInstance<StringTriple>() ?: emptyList())
        return WrappedResult(
            WrappedOutcome(
                ad,
                companion,
                ArrayList(impressions),
                errorUrls,
                verifications,
            ),
        )
    }

    /** Fires the VAST Error URLs of a load that failed, with [error]'s code in [ERRORCODE]. */
    private fun reportError(errorUrls: List<String>, error: CacheError) {
        MNetLogger.e(TAG, "VAST error ${error.code}, firing ${errorUrls.size} error URL(s)")
        tracker.sendTrackingUrls(errorUrls, error, null, null)
    }

    /** A media file could not be cached; the load goes on with the next file. */
    fun reportCacheError(sources: List<MediaFile>, error: CacheError) {
        MNetLogger.e("VastCache", "Media cache error ${error.code} (${sources.size} media files)")
    }

    private companion object {
        const val TAG = "VastLoader"
        /** Wrappers followed at most before the chain is given up. */
        const val MAX_WRAPPER_DEPTH = 5
        /** Streamed rather than downloaded (HLS playlists). */
        val STREAMING_TYPES = setOf("application/x-mpegurl", "application/vnd.apple.mpegurl")
    }
}
