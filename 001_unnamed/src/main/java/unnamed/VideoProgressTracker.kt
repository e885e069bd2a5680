/*
 * Turns playback events from a VAST linear ad into tracking, measurement and callback signals.
 * Position events drive progress tracking and the skip overlay. A shared quartile ref makes each
 * milestone (start, 25, 50, 75 percent) fire only when first crossed, sending a VAST code, an OM
 * SDK media event and a session callback. A completion event on an open session reports code 9 and
 * sends OM complete at most once through the measurer's released flag. It then sets progress to
 * 100 percent, hides the play/pause button and hands off to the renderer.
 */
package unnamed

import android.view.View
import kotlin.jvm.internal.Ref
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.logging.MNetLogger

class VideoProgressTracker(
    private val trackingEvents: VastTrackingState,
    private val renderLinear: RenderLinear,
    private val skipOverlay: SkipOverlayView,
    private val quartileState: Ref.IntRef,
    private val adRenderer: VastAdRenderer,
    private val player: VideoPlayer,
    private val measurer: VastAdMeasurer,
    private val session: AdSessionState,
    private val onAdRendered: () -> Unit,
    private val linearAd: VastLinearAd
) {
/**
 * A null event does nothing.
 */
operator fun invoke(event: PlaybackEvent?) {
        when (event) {
            is PlaybackPosition -> {
                val posMs = event.currentPositionMillis
                val durMs = event.totalDurationMillis

                // Progress tracking
                trackingEvents.trackProgress(
                    posMs.toInt(),
                    durMs.toInt(),
                    renderLinear.networkMediaResource
                )

                skipOverlay.updateProgress(posMs, durMs)

                // Fire quartile tracking on transitions
                val progress = if (durMs > 0) (posMs * 100 / durMs).toInt() else 0
                // Picks the highest milestone reached. Below 1 percent it gives -1, so nothing
                // fires before playback has visibly begun.
                val quartile =
                    when { progress >= 75 -> 75; progress >= 50 -> 50; progress >= 25 -> 25; progress >= 1 -> 0; else -> -1 }
                // Only upward moves fire, so start fires only if the ref begins below 0. Jumps
                // skip milestones: a seek from 10% to 60% fires midpoint only.
                if (quartile > quartileState.element) {
                    quartileState.element = quartile
                    val posSec = posMs / 1000
                    val qLabel =
                        when (quartile) {
                            0 -> "start — video playback began"
                            25 -> "firstQuartile (25%) — played 1/4 of video"
                            50 -> "midpoint (50%) — played half of video"
                            75 -> "thirdQuartile (75%) — played 3/4 of video"
                            else -> "progress"
                        }
                    // VAST tracking event codes
                    val qTc =
                        when (quartile) {
                            0 -> 4
                            25 -> 6
                            50 -> 7
                            75 -> 8
                            else -> null
                        }
                    qTc?.let { adRenderer.reportEvent(it) }
                    MNetLogger.i("VastAdRenderer", "▶ Tracking: $qLabel at ${posSec}s")

                    // OM SDK quartile signals
                    when (quartile) {
                        0 -> {
                            // OM start gets the duration in seconds and a volume of 0 when muted,
                            // otherwise 1.
                            val vol = if (player.isMuted()) 0f else 1f
                            withMeasurer("onStart") { mediaEvents?.start(durMs / 1000f, vol.coerceIn(0f, 1f)) }
                            // The start milestone also reports adRendered with the duration in
                            // milliseconds.
                            session.callbacks.onAdEvent(
                                MNetAdEvent(
                                    "adRendered",
                                    durationMs = durMs
                                )
                            )
                        }

                        25 -> {
                            withMeasurer("firstQuartile") { mediaEvents?.firstQuartile() }
                            session.callbacks.onVideoFirstQuartile()
                        }

                        50 -> {
                            withMeasurer("midpoint") { mediaEvents?.midpoint() }
                            session.callbacks.onVideoMidpoint()
                        }

                        75 -> {
                            withMeasurer("thirdQuartile") { mediaEvents?.thirdQuartile() }
                            session.callbacks.onVideoThirdQuartile()
                        }
                    }
                }
            }

            is ProgressMillis -> {
                // Completion after the session has closed is ignored.
                if (!session.isClosed) {
                    // ── Completion signals ────────────────────────────────────
                    MNetLogger.i("VastAdRenderer", "▶ Tracking: complete (100%) — video played to the end")

                    // VAST complete tracking
                    adRenderer.reportEvent(9)

                    // OM SDK complete
                    if (measurer.released.compareAndSet(false, true)) {
                        // Only the caller that flips released from false to true gets here, so OM
                        // complete is sent once.
                        withMeasurer("complete") { mediaEvents?.complete() }
                    }

                    // MNet callback
                    session.callbacks.onVideoComplete()

                    // Final tracking with 100%
                    trackingEvents.trackProgress(
                        event.positionMillis.toInt(), event.positionMillis.toInt(),
                        renderLinear.networkMediaResource
                    )

                    // Update progress overlay to 100%
                    skipOverlay.updateProgress(event.positionMillis, event.positionMillis)

                    onAdRendered()

                    // Hide play/pause button and cancel its pending hide
                    skipOverlay.playPauseButton?.apply {
                        visibility = View.GONE
                        // Cancels the pending auto-hide so it cannot act on the hidden button,
                        // then drops the reference.
                        skipOverlay.hideRunnable?.let { skipOverlay.removeCallbacks(it) }
                        skipOverlay.hideRunnable = null
                    }

                    // Renderer hand-off comes last, after all completion tracking and UI updates.
                    adRenderer.onVideoCompleted(session, linearAd)
                }
            }

            null -> {}
        }
    }

    // Runs an OM SDK media event; failures are logged and reported instead of thrown
    private inline fun withMeasurer(action: String, block: VastAdMeasurer.() -> Unit) {
        try {
            // The measurer is the block's receiver, so mediaEvents in the callers resolves on it.
            measurer.block()
        } catch (e: Throwable) {
            FailureLogging.logFailure(e, StringBuilder("$action failed: "), MNetLogger, "VastOMSDK")
            // runCatching keeps a throwing error handler from escaping, and a null handler is
            // skipped.
            runCatching { ErrorReporter.handler?.invoke(e, "VastOMSDKAdMeasurer.$action") }
        }
    }

}
