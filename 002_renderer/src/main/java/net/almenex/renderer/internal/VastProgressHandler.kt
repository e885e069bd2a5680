/*
 * Handles one playback update for a VAST video ad. create stores the update in pendingState, and
 * invoke runs it at once. A PlaybackPosition pushes progress to the tracker, the overlay view and
 * the callbacks, then fires each quartile milestone at most once using the shared lastQuartile
 * counter. An ElapsedState runs completion tracking, OM SDK completion, progress at full length
 * and onFinished, and always adds a replay button. lastQuartile is the only state carried between
 * updates, so every handler for the same ad must share the same IntRef.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import android.view.View
import android.widget.ImageView
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import net.almenex.renderer.logging.MNetLogger

internal class VastProgressHandler(
    val tracker: ProgressTracker,
    val adData: RenderLinear,
    val videoView: VideoOverlayView,
    val adSession: AdRenderContext,
    val lastQuartile: Ref.IntRef,
    val trackingEvents: VastAdRenderer,
    val device: VideoPlayer,
    val omidMeasurer: OmidAdMeasurer,
    val onFinished: () -> Unit,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Set only by create; when it is null, invokeSuspend does nothing.
     */
    private var pendingState: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed resume result is rethrown here, before any tracking runs.
        result.getOrThrow() // Check for an exception

        when (val state = pendingState as PlaybackState?) {
            is PlaybackPosition -> {
                tracker.dispatchProgress(state.currentPositionMillis.toInt(), state.totalDurationMillis.toInt(), adData.networkMediaResource)
                videoView.updateProgress(state.currentPositionMillis, state.totalDurationMillis)
                adSession.callbacks.onVideoProgress(state.currentPositionMillis, state.totalDurationMillis)

                // Detect quartile milestones (only fire-once per milestone)
                val percent = if (state.totalDurationMillis > 0L) ((state.currentPositionMillis * 100) / state.totalDurationMillis).toInt() else 0
                // Example: 30000 ms of 60000 ms gives percent 50 and milestone 50. Less than 1
                // percent, or a zero duration, gives -1.
                val milestone = when {
                    percent >= 75 -> 75
                    percent >= 50 -> 50
                    percent >= 25 -> 25
                    percent >= 1 -> 0
                    else -> -1
                }
                // Only a milestone above the last one fires, so a jump from 10 to 60 percent fires
                // 50 and never fires 25.
                if (milestone > lastQuartile.element) {
                    lastQuartile.element = milestone
                    // human-readable label for the VAST event reached this tick
                    val quartileName = when (milestone) {
                        // These names are used only in the log line below.
                        0 -> "start \u2014 video playback began"
                        25 -> "firstQuartile (25%) \u2014 played 1/4 of video"
                        50 -> "midpoint (50%) \u2014 played half of video"
                        75 -> "thirdQuartile (75%) \u2014 played 3/4 of video"
                        else -> "progress"
                    }
                    when (milestone) {
                        0 -> trackingEvents.trackEvent(4)
                        25 -> trackingEvents.trackEvent(6)
                        50 -> trackingEvents.trackEvent(7)
                        75 -> trackingEvents.trackEvent(8)
                    }
                    // Logs the position in whole seconds, so 30500 ms prints as 30s.
                    MNetLogger.i("VastAdRenderer", "\u25b6 Tracking: $quartileName at ${state.currentPositionMillis / 1000}s")

                    // Also notify OMSDK at quartile milestones
                    when (milestone) {
                        0 -> {
                            // volume is 0.0 when the player is muted and 1.0 otherwise.
                            // coerceIn keeps it within OM SDK's 0 to 1 range.
                            val volume = if (device.isMuted) 0.0f else 1.0f
                            MNetLogger.i("VastAdRenderer", "\u25b6 video duration from server: ${state.totalDurationMillis}ms")
                            val duration = state.totalDurationMillis
                            try {
                                // OM SDK takes the duration in seconds, so 15000 ms becomes 15.0.
                                omidMeasurer.mediaEvents?.start(duration / 1000.0f, volume.coerceIn(0.0f, 1.0f))
                            } catch (e: Throwable) {
                                // Each OM SDK failure is logged and passed to the fallbackHandler
                                // inside runCatching. Neither a measurer error nor a throwing hook
                                // stops the callback that follows.
                                ExceptionLogger.logError(e, StringBuilder("onStart failed: "), MNetLogger, "VastOMSDK")
                                runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "VastOMSDKAdMeasurer.onStart") }
                            }
                            // onAdRendered fires together with the start milestone, so it fires
                            // once per shared counter.
                            adSession.callbacks.onAdRendered(state.totalDurationMillis)
                        }
                        25 -> {
                            try {
                                omidMeasurer.mediaEvents?.firstQuartile()
                            } catch (e: Throwable) {
                                ExceptionLogger.logError(e, StringBuilder("firstQuartile failed: "), MNetLogger, "VastOMSDK")
                                runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "VastOMSDKAdMeasurer.firstQuartile") }
                            }
                            adSession.callbacks.onVideoFirstQuartile()
                        }
                        50 -> {
                            try {
                                omidMeasurer.mediaEvents?.midpoint()
                            } catch (e: Throwable) {
                                ExceptionLogger.logError(e, StringBuilder("midpoint failed: "), MNetLogger, "VastOMSDK")
                                runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "VastOMSDKAdMeasurer.midpoint") }
                            }
                            adSession.callbacks.onVideoMidpoint()
                        }
                        75 -> {
                            try {
                                omidMeasurer.mediaEvents?.thirdQuartile()
                            } catch (e: Throwable) {
                                ExceptionLogger.logError(e, StringBuilder("thirdQuartile failed: "), MNetLogger, "VastOMSDK")
                                runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "VastOMSDKAdMeasurer.thirdQuartile") }
                            }
                            adSession.callbacks.onVideoThirdQuartile()
                        }
                    }
                }
            }

            is ElapsedState -> {
                // Completion work only runs while the video has not ended yet.
                if (!adSession.videoEnded) {
                    // Once the video has ended, all completion work is skipped, but the replay
                    // button is still added.
                    MNetLogger.i("VastAdRenderer", "\u25b6 Tracking: complete (100%) \u2014 video played to the end")
                    trackingEvents.trackEvent(9)

                    // Notify OMSDK video completion (fire-once)
                    if (omidMeasurer.videoCompleted.compareAndSet(false, true)) {
                        try {
                            omidMeasurer.mediaEvents?.complete()
                        } catch (e: Throwable) {
                            ExceptionLogger.logError(e, StringBuilder("complete failed: "), MNetLogger, "VastOMSDK")
                            runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "VastOMSDKAdMeasurer.complete") }
                        }
                    }

                    // Notify the completion callback.
                    adSession.callbacks.onVideoComplete()

                    // Reporting elapsed as both position and duration puts the bar at its end,
                    // for example 15000 of 15000.
                    tracker.dispatchProgress(state.elapsed.toInt(), state.elapsed.toInt(), adData.networkMediaResource)
                    videoView.updateProgress(state.elapsed, state.elapsed)
                    // onFinished runs before the overlay icon is hidden and before
                    // VastAdRenderer.onVideoEnded.
                    onFinished()
                    // Hide the overlay icon and cancel its pending callback.
                    val icon: ImageView? = videoView.playPauseButton
                    if (icon != null) {
                        icon.visibility = View.GONE
                        // The pending overlay callback is removed from the view's queue and its
                        // reference is cleared, so it does not run after completion.
                        videoView.hideRunnable?.let { videoView.removeCallbacks(it) }
                        videoView.hideRunnable = null
                    }
                    trackingEvents.onVideoEnded(adSession)
                }
                // A Replay button after a completed video.
                trackingEvents.showReplayButton(adSession)
            }

            // A handler created without a state value does nothing.
            null -> {}
        }

        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val hc1 = VastProgressHandler(tracker, adData, videoView, adSession, lastQuartile, trackingEvents, device, omidMeasurer, onFinished, completion as Continuation<Any?>)
        // value becomes the state this instance will handle.
        hc1.pendingState = value
        return hc1
    }

    /**
     * invoke builds a new handler for o and runs it synchronously with a success result, returning
     * Unit.
     */
    override operator fun invoke(o: Any?, o1: Any?): Any? =
        (create(o, o1 as Continuation<*>) as VastProgressHandler).invokeSuspend(Result.success(Unit))
}
