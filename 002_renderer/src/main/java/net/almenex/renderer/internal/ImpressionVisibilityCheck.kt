/*
 * Runs as a self-reposting Runnable on handler, checking every 200 ms whether the tracked view
 * counts as seen, and fires the impression once it has stayed seen for minDurationMillis. All
 * state lives in the Ref holders passed in, so it survives between runs and is shared with whoever
 * created the check. finished and cancelled stop it, and seenAttached tells a not-yet-attached
 * view from one that was removed. visibleSinceMillis holds the start of the current visible
 * streak, with 0 meaning none, and any failing check resets the streak and reposts.
 */
package net.almenex.renderer.internal

import android.graphics.Rect
import android.os.Handler
import android.os.SystemClock
import android.view.View
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import net.almenex.renderer.logging.MNetLogger

/**
 * Polls the visibility of the tracked view every 200 ms. Once the view has been
 * visible enough for [minDurationMillis], the impression URL is fired and
 * [onImpression] is invoked.
 */
internal class ImpressionVisibilityCheck(
    private val finished: Ref.BooleanRef,
    private val cancelled: Ref.BooleanRef,
    private val viewRef: WeakReference<View>,
    private val seenAttached: Ref.BooleanRef,
    private val visibleSinceMillis: Ref.LongRef,
    private val handler: Handler,
    private val activeCheck: (() -> Boolean)?,
    private val tracker: ImpressionTracker,
    private val trackedViews: List<WeakReference<View>>,
    private val lastPercent: Ref.IntRef,
    private val fullCoverageCheck: Boolean,
    private val minVisiblePercent: Int,
    private val minDurationMillis: Long,
    private val fireUrl: String?,
    private val onImpression: (() -> Unit)?,
) : Runnable {
    override fun run() {
        if (finished.element || cancelled.element) return
        val v = viewRef.get()
        // A collected view ends tracking for good; removeCallbacksAndMessages(null) clears every
        // pending post on this handler.
        if (v == null) {
            cancelled.element = true
            handler.removeCallbacksAndMessages(null)
            return
        }
        if (!v.isAttachedToWindow) {
            // Detaching after having been attached cancels tracking, while a view that was never
            // attached is simply waited for.
            if (seenAttached.element) {
            cancelled.element = true
            handler.removeCallbacksAndMessages(null)
                return
            }
            visibleSinceMillis.element = 0L
            handler.postDelayed(this, 200L)
            return
        }
        seenAttached.element = true
        // Without an activeCheck, playback counts as active.
        val playbackActive = activeCheck?.invoke() ?: true
        val invisibleReason = when {
            !v.isShown -> "not_shown"
            !v.hasWindowFocus() -> "no_window_focus"
            else -> {
                var ancestor: View? = v
                var found: String? = null
                // Any ancestor with alpha at or below 0 makes the view count as hidden, even if
                // the view itself is opaque.
                while (ancestor != null) {
                    if (ancestor.alpha <= 0f) { found = "transparent_ancestor"; break }
                    ancestor = ancestor.parent as? View
                }
                if (found == "transparent_ancestor") {
                    "transparent_ancestor"
                } else if (!playbackActive) {
                    "playback_inactive"
                } else {
                    null
                }
            }
        }
        if (invisibleReason != null) {
            visibleSinceMillis.element = 0L
            handler.postDelayed(this, 200L)
            return
        }
        val visRect = Rect()
        if (!v.getGlobalVisibleRect(visRect)) {
            visibleSinceMillis.element = 0L
            handler.postDelayed(this, 200L)
            return
        }
        val newW = v.width
        val newH = v.height
        // Percent is measured against the full view size, so clipping by the screen or a parent
        // lowers it.
        val expectedArea = newW * newH
        if (expectedArea <= 0) {
            visibleSinceMillis.element = 0L
            handler.postDelayed(this, 200L)
            return
        }
        // Other tracked views are passed to collectCoveringViews, and dead references are dropped
        // first.
        val tracked = trackedViews.mapNotNull { it.get() }.toHashSet()

        val coveringRects = ArrayList<Pair<View, Rect>>()
        ImpressionTracker.collectCoveringViews(v, v, coveringRects, tracked)
        var obstructedArea = 0
        for ((_, rect) in coveringRects) {
            val intersection = Rect(visRect)
            if (intersection.intersect(rect)) {
                // The overlap of each covering rect with the visible rect is added up.
                obstructedArea += intersection.width() * intersection.height()
            }
        }

        val visibleArea = visRect.width() * visRect.height() - obstructedArea
        // Example: a 400x300 view (120000 px) with 400x200 on screen and 20000 px covered gives
        // 60000 / 120000 = 0.5, that is 50%.
        val percent = visibleArea.toDouble() / expectedArea
        val percentInt = (percent * 100).toInt()
        // Logged only when the whole percent changes, so there is no log line on every poll.
        if (percentInt != lastPercent.element) {
            MNetLogger.d(
                "ImpressionTracker",
                "Visibility: $percentInt% | view=${v.width}x${v.height} visRect=$visRect obstructed=$obstructedArea",
            )
            lastPercent.element = percentInt
        }
        // fullCoverageCheck passes as soon as any pixel is uncovered; otherwise a
        // minVisiblePercent of 50 needs percent >= 0.5.
        val pass = if (fullCoverageCheck) {
            visibleArea > 0
        } else {
            percent >= minVisiblePercent / 100.0
        }
        if (!pass) {
            visibleSinceMillis.element = 0L
            handler.postDelayed(this, 200L)
            return
        }
        val now = SystemClock.elapsedRealtime()
        // The first passing poll starts the streak. With minDurationMillis 1000, the impression
        // fires on the first passing poll at least 1000 ms later, about five polls on.
        if (visibleSinceMillis.element == 0L) visibleSinceMillis.element = now
        val elapsed = now - visibleSinceMillis.element
        if (elapsed >= minDurationMillis) {
            // Both flags are set before firing, so a run already queued returns at once and the
            // impression fires only once.
            finished.element = true
            cancelled.element = true
            handler.removeCallbacksAndMessages(null)
            fireUrl?.let {
                MNetLogger.i("ImpressionTracker", "Firing: $it")
                tracker.scope.launch { tracker.persistBeacon(it) }
            }
            onImpression?.invoke()
            return
        }
        handler.postDelayed(this, 200L)
    }
}
