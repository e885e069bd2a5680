/*
 * Reacts to a VAST video's playing-state changes. On play it fires the play callback and, once
 * per ad, the impression, and it fires resume trackers and resumes OMID media events if the shared
 * hasPlayed flag was already set. On pause it pauses OMID media events, fires pause trackers and
 * reports the pause, but only when that flag was set. The flag is a ref shared with the caller and
 * set to true on every play. Impression state lives outside this class behind isImpressionFired
 * and markImpressionFired.
 */
package net.almenex.renderer.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import net.almenex.renderer.logging.MNetLogger

internal class VastPlaybackHandler(
    private val overlay: VideoOverlayView,
    private val hasPlayed: Ref.BooleanRef,
    private val progressTracker: ProgressTracker,
    private val renderer: VastAdRenderer,
    private val player: VideoPlayer,
    private val outcome: WrappedOutcome,
    private val measurer: OmidAdMeasurer,
    private val context: AdRenderContext,
    private val isImpressionFired: () -> Boolean,
    private val markImpressionFired: () -> Unit,
    private val eventReporter: TrackingSender,
) {

    /**
     * The flag is read before the play branch overwrites it, so both the resume check and the
     * pause check see its value from before this call.
     */
    fun onPlayingChanged(isPlaying: Boolean) {
        overlay.playing = isPlaying
        val playedBefore = hasPlayed.element
        if (isPlaying) {
            hasPlayed.element = true
            MNetLogger.i("VastAdRenderer", "▶ resume — video playback started/resumed")
            val resumeSec = renderer.currentPosition(player)
            val resumeCreativeId = outcome.ad.networkMediaResource
            if (playedBefore) progressTracker.resumeUrls?.let { urls ->
                progressTracker.eventReporter.sendTrackingUrls(urls, null, resumeSec, resumeCreativeId)
            }
            if (playedBefore) {
                // OMID failures are logged and reported but never stop the rest of the play
                // handling.
                try {
                    measurer.mediaEvents?.resume()
                } catch (e: Throwable) {
                    ExceptionLogger.logError(e, StringBuilder("resume failed: "), MNetLogger, "VastOMSDK")
                    runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "VastOMSDKAdMeasurer.resume") }
                }
            }
            context.callbacks.onVideoPlay()
            // Marked before any impression callback or beacon fires, so later play events skip
            // this block. Example: play, pause, play fires the impression only on the first play.
            if (!isImpressionFired()) {
                markImpressionFired()
                context.callbacks.onVideoStarted(
                    !context.closeAfterFinishEnabled && (context.hasCompanion || renderer.endCardAvailable),
                    context.showSkipButton
                )
                MNetLogger.i(
                    "VastAdRenderer",
                    "▶ Impression fired (${outcome.impressionUrls.size} URLs) — ad server counts this as a served ad"
                )
                renderer.trackEvent(1006)
                eventReporter.sendTrackingUrls(outcome.impressionUrls, null, null, null)
                context.clickUrl?.let { url ->
                    val tracker = renderer.impressionTracker
                    MNetLogger.i("ImpressionTracker", "Firing: $url")
                    // The beacon is launched on the tracker's own scope, so this callback does not
                    // wait for it.
                    tracker.scope.launch { tracker.persistBeacon(url) }
                }
                context.callbacks.onAdImpression()
            }
        } else if (playedBefore) {
            MNetLogger.i("VastAdRenderer", "▶ pause — video playback paused (scroll off-screen or user action)")
            // A not-playing report when the flag was false does nothing at all, so pause tracking
            // and the pause callback need an earlier play.
            try {
                measurer.mediaEvents?.pause()
            } catch (e: Throwable) {
                ExceptionLogger.logError(e, StringBuilder("pause failed: "), MNetLogger, "VastOMSDK")
                runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "VastOMSDKAdMeasurer.pause") }
            }
            val pauseSec = renderer.currentPosition(player)
            val pauseCreativeId = outcome.ad.networkMediaResource
            progressTracker.pauseUrls?.let { urls ->
                progressTracker.eventReporter.sendTrackingUrls(urls, null, pauseSec, pauseCreativeId)
            }
            context.callbacks.onVideoPause()
        }
    }
}
