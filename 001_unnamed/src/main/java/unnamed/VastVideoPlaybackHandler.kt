/*
 * Translates play and pause changes into player control, VAST tracking pings, OM SDK media events
 * and app callbacks. A shared started flag separates the first start from later resumes, and the
 * isAlreadyImpressed check gates the one-time impression work. Pause reporting is skipped until
 * playback has started once.
 */
package unnamed

import kotlin.jvm.internal.Ref
import net.almenex.renderer.logging.MNetLogger

class VastVideoPlaybackHandler(
    private val videoPlayer: VideoPlayer,
    private val hasStarted: Ref.BooleanRef,
    private val tracking: VastTrackingEvents,
    private val progressTracker: VideoProgressTracker,
    private val playbackState: VideoPlaybackState,
    private val ad: VastAd,
    private val omSdkMeasurer: OmSdkAdMeasurer,
    private val adCallbacks: VideoAdCallbacks,
    private val isAlreadyImpressed: () -> Boolean,
    private val onFirstPlay: () -> Unit,
    private val urlTracker: HttpClientHolder,
) {
    fun onPlaybackChanged(playing: Boolean) {
        videoPlayer.setPlaying(playing)
        if (playing) {
            // Read before the flag is set: on the first play wasStarted is false, so no resume
            // URLs or OM resume fire; on the second play it is true and both fire.
            val wasStarted = hasStarted.element
            hasStarted.element = true
            MNetLogger.i(TAG, "▶ resume — video playback started/resumed")
            val progress = VideoProgressTracker.getPlaybackProgress(playbackState)
            // Resume URLs fire only on plays after the first start.
            tracking.resumeUrls?.takeIf { wasStarted }?.let {
                tracking.vastTracker.dispatchUrls(it, null, progress, creativeId = ad.renderLinear.creativeId)
            }
            if (wasStarted) {
                try {
                    omSdkMeasurer.mediaEvents?.resume()
                } catch (e: Throwable) {
                    logError(e, StringBuilder("resume failed: "), MNetLogger, "VastOMSDK")
                    // OM SDK failures are logged and reported but do not stop the rest of the
                    // tracking; runCatching keeps a failing report hook from throwing as well.
                    runCatching { ErrorLogHooks.reportCallback?.invoke(e, "VastOMSDKAdMeasurer.resume") }
                }
            }
            adCallbacks.callbacks.onVideoPlay()
            // Impression work runs only while isAlreadyImpressed returns false, and onFirstPlay
            // runs before the callbacks and tracking pings.
            if (!isAlreadyImpressed()) {
                onFirstPlay()
                // Passes true when the ad has extensions or skipping is allowed.
                adCallbacks.callbacks.onVideoStarted((ad.extensions != null || progressTracker.skipAllowed))
                MNetLogger.i(TAG, "▶ Impression fired (${ad.impressionTracking.size} URLs) — ad server counts this as a served ad")
                progressTracker.reportEvent(1006)
                urlTracker.dispatchUrls(ad.impressionTracking, null, null, null)
                adCallbacks.placementId?.let { it ->
                    progressTracker.impressionTracker.fireImpression(it)
                }
            }
        } else {
            // A pause before any start sends no pings, OM event or callback.
            if (hasStarted.element) {
                MNetLogger.i(TAG, "▶ pause — video playback paused (scroll off-screen or user action)")
                try {
                    omSdkMeasurer.mediaEvents?.pause()
                } catch (e: Throwable) {
                    logError(e, StringBuilder("pause failed: "), MNetLogger, "VastOMSDK")
                    runCatching { ErrorLogHooks.reportCallback?.invoke(e, "VastOMSDKAdMeasurer.pause") }
                }
                val progress = VideoProgressTracker.getPlaybackProgress(playbackState)
                tracking.pauseUrls?.let {
                    tracking.vastTracker.dispatchUrls(it, null, progress, creativeId = ad.renderLinear.creativeId)
                }
                adCallbacks.callbacks.onVideoPause()
            }
        }
    }

    companion object {
        private const val TAG = "VastAdRenderer"
    }
}
