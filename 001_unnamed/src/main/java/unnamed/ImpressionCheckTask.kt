package unnamed

import android.graphics.Rect
import android.os.Handler
import android.os.SystemClock
import android.view.View
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import net.almenex.renderer.logging.MNetLogger

/**
   * Polls a view's visibility on [handler] and fires the impression once the view has stayed
   * at least 50% visible for [minVisibleDurationMillis].
   */
  internal class ImpressionCheckTask(
    private val impressionFired: Ref.BooleanRef,
    private val stopped: Ref.BooleanRef,
    private val viewRef: WeakReference<View>,
    private val wasAttached: Ref.BooleanRef,
    private val visibleSinceMillis: Ref.LongRef,
    private val handler: Handler,
    private val isPlaybackActive: (() -> Boolean)?,
    private val tracker: ImpressionTracker2,
    private val obstructions: ArrayList<WeakReference<View>>,
    private val lastVisiblePercent: Ref.IntRef,
    private val minVisibleDurationMillis: Long,
    private val impressionUrl: String?,
    private val onImpression: (() -> Unit)?
  ) : Runnable {
    /**
     * Re-posts itself every 200 ms until the impression fires or polling stops.
     */
    override fun run() {
      // Nothing to do once the impression fired or polling stopped
      if (impressionFired.element || stopped.element) return

      // Stop polling once the view has been garbage collected.
      val view = viewRef.get() ?: run { stop(); return }

      // Once the view has been seen attached, a detach stops polling.
      // Until the first attach keep retrying (the ad may not be in the window yet).
      if (!view.isAttachedToWindow) {
        if (wasAttached.element) {
          stop()
        } else {
          retry()
        }
        return
      }
      wasAttached.element = true

      // With no playback predicate, the view counts as playing.
      val playbackActive = isPlaybackActive?.invoke() ?: true
      // Checks isShown, hasWindowFocus, and every ancestor's alpha before counting visibility.
      if (visibilityBlocker(view, playbackActive) != null) {
        retry(); return
      }

      // Only counts pixels currently inside the view's visible rect (handles scrolling, clipping, parent overflow).
      val visRect = Rect()
      // Returns false when no part of the view is on screen, for example when it is scrolled away
      // or fully clipped.
      if (!view.getGlobalVisibleRect(visRect)) { retry(); return }

      val area = view.height * view.width
      // Also prevents division by zero when the percentage is worked out.
      if (area <= 0) { retry(); return }

      // Subtracts the parts of observed overlays above the view that intersect its visible rect.
      val obstructionViews = HashSet<View>()
      // Only overlays that are still alive are used.
      obstructions.forEach { weakRef -> weakRef.get()?.let { obstructionViews.add(it) } }
      val above = ArrayList<Pair<View, Rect>>()
      ImpressionTracker2.collectObstructionsAbove(view, view, above, obstructionViews)
      var obstructedArea = 0
      for ((_, rect) in above) {
        val intersection = Rect(visRect)
        if (intersection.intersect(rect)) {
          obstructedArea += intersection.width() * intersection.height()
        }
      }
      // Integer division truncates. Example: view 100x200 = 20000, visible 100x150 = 15000,
      // obstructed 3000 gives (15000 - 3000) * 100 / 20000 = 60.
      val percent = (visRect.width() * visRect.height() - obstructedArea) * 100 / area
      // Logs only when the value changes, not on every 200 ms poll.
      if (percent != lastVisiblePercent.element) {
        MNetLogger.d(
          "ImpressionTracker",
          "Visibility: $percent% | view=${view.width}x${view.height} visRect=$visRect obstructed=$obstructedArea"
        )
        lastVisiblePercent.element = percent
      }
      // Requires at least 50% visibility before impression tracking can fire.
      if (percent < 50) { retry(); return }

      // Starts the visibility timer the first time the 50% threshold is met.
      val now = SystemClock.elapsedRealtime()
      // 0 means the timer is not running. retry() sets it back to 0, so any dip below the
      // threshold restarts the wait.
      if (visibleSinceMillis.element == 0L) visibleSinceMillis.element = now

      // Waits until the view has stayed visible for the minimum duration before firing.
      if (now - visibleSinceMillis.element < minVisibleDurationMillis) {
        // Posts directly instead of calling retry(), so the running timer is kept.
        handler.postDelayed(this, 200L); return
      }

      // This is set before firing so that any run already queued returns early and the impression
      // fires only once.
      impressionFired.element = true
      stop()
      // Fires the impression URL, if any.
      impressionUrl?.let { url ->
        MNetLogger.i("ImpressionTracker", "Firing: $url")
        // Launched in tracker.scope so run() does not wait for the request.
        tracker.scope.launch { tracker.impressionTracking(url).invoke() }
      }
      onImpression?.invoke()
    }

    // Stops polling and cancels pending checks.
    private fun stop() {
      stopped.element = true
      // Removes every pending callback and message on this handler, not only this task.
      handler.removeCallbacksAndMessages(null)
    }

    // Resets the visibility timer and schedules the next check.
    private fun retry() {
      visibleSinceMillis.element = 0
      handler.postDelayed(this, 200L)
    }

    /**
     * Returns a human-readable reason if the view should NOT be tracked, or null if eligible.
     */
    private fun visibilityBlocker(view: View, playbackActive: Boolean): String? {
      // isShown: the view and its whole ancestor chain are VISIBLE and attached
      if (!view.isShown) return "not_shown"
      // The view's window must have focus.
      if (!view.hasWindowFocus()) return "no_window_focus"
      // No node in the ancestor chain may have alpha <= 0.
      var ancestor: View? = view
      while (ancestor != null) {
        if (ancestor.alpha <= 0f) return "transparent_ancestor"
        ancestor = ancestor.parent as? View
      }
      // If the caller supplied a playback predicate, this view counts only while it is active.
      return if (!playbackActive) "playback_inactive" else null
    }

  }
