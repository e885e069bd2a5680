/*
 * Relays renderer callbacks to the interstitial's public listener and drives the bound activity's
 * close button, countdown label and phase changes. Each callback looks up the listener and bound
 * activity again through the interstitial, so a callback arriving with no bound activity only
 * reaches the listener, or is dropped. Video callbacks act only while phaseModel is in PRIMARY.
 * After onVideoEnded switches to the companion phase, the later video callbacks do nothing. State
 * is shared on the activity: phaseModel flags plus the displayJob and endCardJob coroutines, which
 * are cancelled before being replaced.
 */
package net.almenex.renderer.standalone

import android.os.SystemClock
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.internal.AdKind
import net.almenex.renderer.internal.CompanionDurationTimer
import net.almenex.renderer.internal.CountdownUpdater
import net.almenex.renderer.internal.PhaseType
import net.almenex.renderer.internal.VideoEndAction
import net.almenex.renderer.logging.MNetLogger

/**
 * Forwards renderer callbacks to the interstitial's listener and to the
 * currently bound activity.
 *
 * @param interstitial back-reference used to reach the listener and to look up
 *                     the currently bound activity on each callback.
 * @param placementId  stamped on every event forwarded to the listener.
 */
internal class InterstitialCallbacks(
    private val interstitial: MNetInterstitial,
    private val placementId: String,
) : MNetAdCallbacks {

    /**
     * A getter rather than a stored value, so a listener set or cleared after construction is
     * honoured on the next callback.
     */
    private val listener: MNetInterstitial.Listener? get() = interstitial.listener

    /**
     * Every event carries the interstitial's format and this placement id. Timestamp, code and
     * message stay null unless passed, and nothing is sent when no listener is set.
     */
    private fun dispatchEvent(name: String, timestamp: Long? = null, code: String? = null, message: String? = null) {
        listener?.onAdEvent(MNetAdEvent(name, interstitial.format, placementId, timestamp, code, message))
    }

    override fun onAdLoaded() {
        listener?.onAdLoaded()
    }

    override fun onAdDisplayed() {
        // No action needed.
    }

    override fun onAdFailed(error: MNetAdError) {
        listener?.onAdFailed(error)
        dispatchEvent("adError", code = error.code.name, message = error.message)
        val activity = interstitial.boundActivity() ?: return
        // Set whenever an activity is bound, before any phase or ad-kind check.
        activity.dismissHandled = true
        if (activity.phaseModel.phase != PhaseType.PRIMARY) return
        // For video primary content, show the close button once.
        if (activity.adKind != AdKind.VIDEO) return
        // paused guards the reveal so it happens at most once. onVideoEnded also sets paused, so a
        // failure after the video ends reveals nothing here.
        if (activity.phaseModel.paused) return
        activity.phaseModel.paused = true
        activity.closeButton?.visibility = View.VISIBLE
    }

    override fun onAdClicked() {
        listener?.onAdClicked()
    }

    override fun onAdRendered(timestamp: Long) {
        dispatchEvent("adRendered", timestamp = timestamp)
    }

    override fun onAdClosed() {
        val activity = interstitial.boundActivity() ?: return
        // Close is ignored while any time remains. At zero or below, exitOrEndCard chooses between
        // leaving and showing the end card.
        if (activity.getRemainingTime() > 0) return
        activity.exitOrEndCard()
    }

    // ── Video-only callbacks ───────────────────────────────────────────────

    override fun onVideoStarted(skippable: Boolean, autoClose: Boolean) {
        val activity = interstitial.boundActivity() ?: return
        if (activity.phaseModel.phase != PhaseType.PRIMARY) return
        activity.skipEnabled = skippable
        activity.closeEnabled = autoClose
        // For a skippable video, the pending display job is cancelled, the label removed and the
        // close button hidden.
        if (skippable) {
            activity.displayJob?.cancel()
            activity.removeLabel()
            activity.closeButton?.visibility = View.INVISIBLE
        }
    }

    override fun onVideoEnded(hasCompanion: Boolean) {
        val activity = interstitial.boundActivity() ?: return
        if (activity.phaseModel.phase != PhaseType.PRIMARY) return
        // Marking paused here stops a later onAdFailed from revealing the close button.
        activity.phaseModel.paused = true
        activity.notifyReward()

        // Precedence runs closeAfterFinish, then companion, then end card. For example,
        // hasCompanion and hasEndCardAdm both true with closeAfterFinish false yields COMPANION.
        val transition = when {
            activity.controls.closeAfterFinish -> VideoEndAction.DISMISS
            hasCompanion -> VideoEndAction.COMPANION
            activity.hasEndCardAdm -> VideoEndAction.END_CARD
            else -> VideoEndAction.STAY
        }
        when (transition) {
            VideoEndAction.DISMISS -> {
                activity.finish()
            }
            VideoEndAction.END_CARD -> {
                activity.endCardView?.swapToEndCard()
                activity.enterEndCardPhase()
            }
            VideoEndAction.COMPANION -> {
                MNetLogger.i("MNetInterstitialActivity", "Entering companion phase")
                val closeDelayMs = activity.controls.companionCloseDelayTimerMs
                val phaseModel = activity.phaseModel
                // Elapsed time is read before the phase switch and stored on phaseModel for the
                // companion phase.
                val elapsedMs = activity.elapsedTimer.currentPosition(SystemClock.elapsedRealtime())
                phaseModel.phase = PhaseType.COMPANION
                phaseModel.durationMs = 0L
                phaseModel.countdownMs = closeDelayMs
                phaseModel.elapsedMs = elapsedMs
                activity.endCardJob?.cancel()
                activity.displayJob?.cancel()
                activity.removeLabel()
                // A positive delay hides the button and runs CountdownUpdater in the activity's
                // lifecycleScope. Zero or a negative delay shows the button at once.
                if (closeDelayMs > 0) {
                    activity.closeButton?.visibility = View.INVISIBLE
                    activity.displayJob?.cancel()
                    activity.displayJob = activity.lifecycleScope.launch {
                        CountdownUpdater(activity).run(this)
                    }
                } else {
                    activity.closeButton?.visibility = View.VISIBLE
                }
                val companionDurationMs = activity.controls.companionDurationTimerMs
                // The duration timer starts only for a positive value and is kept in endCardJob so
                // it can be cancelled later.
                if (companionDurationMs > 0) {
                    activity.endCardJob?.cancel()
                    activity.endCardJob = activity.lifecycleScope.launch {
                        CompanionDurationTimer(companionDurationMs, activity).run()
                    }
                }
            }
            VideoEndAction.STAY -> {
                activity.closeButton?.visibility = View.VISIBLE
            }
        }
    }

    override fun onVideoUnlockCountdown(seconds: Int) {
        val activity = interstitial.boundActivity() ?: return
        if (activity.phaseModel.phase != PhaseType.PRIMARY) return
        if (activity.phaseModel.ended) return
        // A positive count is shown in the label unless the video is skippable or auto-closing.
        // For example, seconds = 3 displays "3".
        if (seconds > 0) {
            if (activity.skipEnabled || activity.closeEnabled) return
            activity.addLabel()
            activity.label?.text = "$seconds"
        } else {
            // At zero the reward is notified even for skippable videos. Non-skippable ones set
            // ended, which makes later countdown calls return early, then swap the label for the
            // close button.
            activity.notifyReward()
            if (activity.skipEnabled) return
            activity.phaseModel.ended = true
            activity.removeLabel()
            activity.closeButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Playback and quartile milestones are forwarded by name only, with no timestamp, code or
     * message.
     */
    override fun onVideoPlay() = dispatchEvent("play")
    override fun onVideoPause() = dispatchEvent("pause")
    override fun onVideoComplete() = dispatchEvent("adcomplete")
    override fun onVideoFirstQuartile() = dispatchEvent("adfirstquartile")
    override fun onVideoMidpoint() = dispatchEvent("admidpoint")
    override fun onVideoThirdQuartile() = dispatchEvent("adthirdquartile")

    // ── Shared ─────────────────────────────────────────────────────────────

    override fun onAdEvent(event: MNetAdEvent) {
        // Re-publish the renderer's event through the public listener, stamped
        // with this interstitial's format and placement id.
        listener?.onAdEvent(event.copy(format = interstitial.format, adUnitCode = placementId))
    }
}
