/*
 * Plays a pod of ad slots full screen, one after another, from an AdPayload that it takes out of
 * CacheRegistry by the pod id in the launch intent. onCreate reads timing and styling controls and
 * builds a root layout: an overlay that holds the current creative, a row of two progress bars per
 * slot, and a PodInterstitialOverlay with a close button and countdown timer. It then hands slot
 * progression to PodSlotPresenter, starting with slot 0. showPodSlot and showEndCardSlot both swap
 * views through setCurrentView. They share pendingJob, closing and the pause and resume actions:
 * cancelPendingWork resets these at the start of each slot, and runExclusive lets only one
 * transition run until the next reset.
 */
package net.almenex.renderer.standalone

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.almenex.renderer.adapter.PodResponseParser
import net.almenex.renderer.internal.AdPayload
import net.almenex.renderer.internal.CacheRegistry
import net.almenex.renderer.internal.CallbackSet
import net.almenex.renderer.internal.CountdownUpdateLoop
import net.almenex.renderer.internal.CreativeView
import net.almenex.renderer.internal.DoubleParser
import net.almenex.renderer.internal.EdgeToEdgeUtils
import net.almenex.renderer.internal.EndCardContent
import net.almenex.renderer.internal.LayoutUtils
import net.almenex.renderer.internal.PodHideDelay
import net.almenex.renderer.internal.PodInterstitialBackCallback
import net.almenex.renderer.internal.PodInterstitialOverlay
import net.almenex.renderer.internal.PodRefreshCoroutine
import net.almenex.renderer.internal.PodSlotCallbacks
import net.almenex.renderer.internal.PodSlotPresenter
import net.almenex.renderer.logging.MNetLogger

/**
 * Fullscreen activity that plays pod slots in sequence with per-slot progress bars.
 *
 * Each slot has a display progress bar followed by an end card progress bar; the end card
 * (if any) is shown after the slot, then the next slot is shown.
 */
class PodInterstitialActivity : ComponentActivity() {

    internal var currentView: View? = null
    /**
     * Cleanup for currentView. setCurrentView runs the previous value after the new view is
     * attached, and removeEndCard runs the current one; both then put back the no-op.
     */
    private var hideAction: () -> Unit = ::resetHideAction
    /**
     * While a preloaded slot is showing, these hold its handle's pause and resume.
     * cancelPendingWork puts back the no-ops, so end cards are not paused or resumed.
     */
    internal var pauseAction: () -> Unit = ::clearPauseAction
    internal var resumeAction: () -> Unit = ::clearResumeAction
    /**
     * Read by animateProgress: ticks that fall while paused do not advance the bar.
     */
    internal var paused = false
    /**
     * The one timing coroutine for the current slot, either the image hide delay or the end card
     * refresh.
     */
    internal var pendingJob: Job? = null
    /**
     * Set by runExclusive so that repeated calls are ignored. Only cancelPendingWork clears it,
     * when the next slot starts.
     */
    private var closing = false
    private var podHandler: CallbackSet? = null
    /**
     * Bar 2*i is slot i's display bar and bar 2*i+1 is its end card bar.
     */
    private var progressBars: List<ProgressBar> = emptyList()
    @JvmField internal var playbackController: PodInterstitialOverlay? = null

    // State machine for slot progression
    internal lateinit var podController: PodSlotPresenter

    // Config from payload controls
    internal var displayDurationMs = 6000L
    internal var endCardDurationMs = 3000L
    private var progressBarHeight = 4
    /**
     * Kept as text. It is parsed only when the bars are built, and falls back to white there.
     */
    private var progressBarColor = "#FFFFFF"

    // SDK interactions supplied by the payload as function references
    private var clickHandler: (Context, String) -> Unit = ::noOpClickHandler
    /**
     * Called with the end card view and that slot's impression and view URL lists.
     */
    private var impressionTracker: (View, List<String>, List<String>) -> Unit = ::noOpTrackingHandler

    /**
     * Indexed like podPayload.slots. A missing entry or a null handle makes showPodSlot skip the
     * slot.
     */
    private var preloadedSlots: List<PreloadedSlot> = emptyList()

    /**
     * Container that setCurrentView adds each slot or end card view to. It is null until onCreate
     * builds it.
     */
    private var overlay: FrameLayout? = null
    // Set once a slot's preloaded creative is shown.
    internal var anySlotRendered = false

    companion object {
        @JvmField
        internal var lastRequestId: Int = 0
        /**
         * Forwards the reward to the payload listener. It is passed to the overlay as its
         * completion callback.
         */
        fun runPodCompletion(activity: PodInterstitialActivity) { activity.podHandler?.onUserEarnedReward() }
        fun requestNextPod(activity: PodInterstitialActivity) {
            // Advances the presenter, telling it whether the slot cursor has more slots.
            activity.podController.advanceSlot(activity.podController.slotCursor.hasMore())
        }
        private fun noOpClickHandler(context: Context, url: String) {}
        // No-op tracking until the payload supplies a tracker
        private fun noOpTrackingHandler(view: View, impUrls: List<String>, viewUrls: List<String>) {}
        private fun resetHideAction() {}
        fun clearPauseAction() {}
        fun clearResumeAction() {}
        fun finishActivity(activity: PodInterstitialActivity) { activity.finish() }
        fun dismissEndCard(w: CreativeView) { w.destroyWebView() }
    }

    /**
     * Runs first in both showPodSlot and showEndCardSlot. Clearing closing here lets the new slot
     * use runExclusive again.
     */
    internal fun cancelPendingWork() {
        pendingJob?.cancel()
        pendingJob = null
        closing = false
        pauseAction = ::clearPauseAction
        resumeAction = ::clearResumeAction
    }

    /**
     * Only the first call between resets runs its block. It cancels pendingJob first, so a running
     * timer cannot also advance the pod.
     */
    internal fun runExclusive(block: () -> Unit) {
        if (closing) return
        closing = true
        pendingJob?.cancel()
        block()
    }

    internal fun setProgressBar(barIndex: Int, progress: Int) {
        // getOrNull ignores an index past the bar list instead of throwing.
        progressBars.getOrNull(barIndex)?.progress = progress
    }

    internal fun removeEndCard() {
        // Detaches the current view, runs its hide action, then clears both.
        currentView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        hideAction()
        currentView = null
        hideAction = ::resetHideAction
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val podId = intent?.getStringExtra("net.almenex.renderer.POD_ID")
        // Removing the entry while holding the lock consumes the payload once. A later launch with
        // the same id finds nothing and finishes.
        val podPayload = podId?.let { synchronized(CacheRegistry.INSTANCE) { CacheRegistry.cache.remove(it) as AdPayload? } }
        if (podPayload == null) {
            MNetLogger.e("PodInterstitialActivity", "No pod payload for podId=$podId, finishing")
            finish()
            return
        }

        // Store state
        podHandler = podPayload.listener
        val controls = podPayload.controls
        // Accepts a number or a numeric string and truncates it to a Long. Zero, negative or
        // unparseable values fall back to the default; for example "4500.7" gives 4500 ms.
        displayDurationMs = when (val value = controls["pod_display_duration"]) {
            is Number -> value.toDouble()
            is String -> DoubleParser.parseDoubleOrNull(value)
            else -> null
        }?.toLong()?.takeIf { it > 0 } ?: 6000L
        endCardDurationMs = when (val value = controls["pod_endcard_duration"]) {
            is Number -> value.toDouble()
            is String -> DoubleParser.parseDoubleOrNull(value)
            else -> null
        }?.toLong()?.takeIf { it > 0 } ?: 3000L
        // Height in dp, truncated: 2.9 gives 2, while 0.5 gives 0 and so falls back to 4.
        progressBarHeight = when (val value = controls["progress_bar_height"]) {
            is Number -> value.toDouble()
            is String -> DoubleParser.parseDoubleOrNull(value)
            else -> null
        }?.toInt()?.takeIf { it > 0 } ?: 4
        // A blank color falls back to white here. Other bad strings are handled by
        // parseColorOrDefault when the bars are built.
        progressBarColor = (controls["progress_bar_color"] as? String)?.takeIf { it.isNotBlank() } ?: "#FFFFFF"
        clickHandler = podPayload.openCtaUrl
        impressionTracker = podPayload.fireEndCardBeacons
        preloadedSlots = podPayload.preloaded

        // Edge-to-edge support
        EdgeToEdgeUtils.enableEdgeToEdge(window)
        requestedOrientation = podPayload.orientation

        // Root: display/endcard overlay below the progress bar row.
        val root = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        val displayOverlay = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        this.overlay = displayOverlay
        root.addView(displayOverlay)

        // Progress bars, alternating display/endcard per slot:
        // [video_0][endcard_0][video_1][endcard_1]...
        val totalSlots = podPayload.slots.size
        // 12 dp margin around the progress bar row, converted to pixels for this screen.
        val progressMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics
        ).toInt()
        val progressOverlay = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                it.gravity = Gravity.TOP
                it.setMargins(progressMargin, progressMargin, progressMargin, progressMargin)
            }
        }
        val fillColor = LayoutUtils.parseColorOrDefault(progressBarColor, "#FFFFFF")
        val barHeightPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, progressBarHeight.toFloat(), resources.displayMetrics
        ).toInt()

        // Two bars per slot, so 3 slots give 6 bars. Weight 1 with zero width makes them equal in
        // width.
        progressBars = (0 until totalSlots * 2).map { index ->
            ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progress = 0
                // A corner radius of half the bar height rounds both ends.
                val cr = barHeightPx / 2f
                val bgDrawable = GradientDrawable().apply {
                    setColor(Color.parseColor("#B3808080"))
                    cornerRadius = cr
                }
                val fillDrawable = GradientDrawable().apply { setColor(fillColor); cornerRadius = cr }
                // The ClipDrawable reveals the fill from the start edge in proportion to its
                // level. The layer ids let ProgressBar find the background and progress layers.
                val clipDrawable = ClipDrawable(fillDrawable, Gravity.START, ClipDrawable.HORIZONTAL)
                val layerList = LayerDrawable(arrayOf(bgDrawable, clipDrawable))
                    .apply { setId(0, android.R.id.background); setId(1, android.R.id.progress) }
                progressDrawable = layerList
                layoutParams = LinearLayout.LayoutParams(0, barHeightPx, 1f).apply {
                    // Leaves a 4 dp gap before every bar except the first.
                    if (index > 0) marginStart = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics
                    ).toInt()
                }
            }
        }
        progressBars.forEach { progressOverlay.addView(it) }
        root.addView(progressOverlay)

        // The first callback closes the activity; the second grants the reward through
        // runPodCompletion.
        val playbackController = PodInterstitialOverlay(
            this,
            root,
            controls,
            podPayload.isRewarded,
            { finishActivity(this); null },
            { runPodCompletion(this); null },
        )
        this.playbackController = playbackController
        playbackController.addCloseButton()

        setContentView(root)

        onBackPressedDispatcher.addCallback(this, PodInterstitialBackCallback(this))

        // Start the overlay timer, or dismiss the overlay when it has neither delay nor duration
        if (playbackController.delayMillis > 0 || playbackController.durationMillis > 0) {
            // Starts the stopwatch from zero on the monotonic clock. onPause and onResume then
            // fold paused time out of it.
            playbackController.timerState.run {
                accumulatedMs = 0L
                startMs = android.os.SystemClock.elapsedRealtime()
                running = true
            }
            playbackController.timerJob = lifecycleScope.launch { CountdownUpdateLoop(playbackController).run() }
        } else {
            // With neither a delay nor a duration there is nothing to count down, so the close
            // button is shown at once.
            playbackController.showCloseButton()
        }

        // Start slot progression
        podController = PodSlotPresenter(podPayload.slots, this)
        // The listener hears onShown before the first slot is presented.
        podPayload.listener.onShown()
        showPodSlot(0, podPayload.slots[0])
    }

    internal fun showPodSlot(slotIndex: Int, slot: PodResponseParser.PodSlot) {
        cancelPendingWork()

        // Fill all progress bars before this display bar at 100%
        val displayBarIndex = slotIndex * 2
        // For example, slot 2 gives display bar 4, so bars 0 to 3 are filled, including the bars
        // of any skipped slots.
        for (i in 0 until displayBarIndex) setProgressBar(i, 100)

        val handle = preloadedSlots.getOrNull(slotIndex)?.handle
        if (handle == null) {
            MNetLogger.e("PodInterstitialActivity", "pod slot $slotIndex has no preloaded creative \u2014 skipping it")
            // A slot with no preloaded creative moves straight on to the next slot.
            runExclusive { requestNextPod(this) }
            return
        }
        // Routes this slot's creative callbacks to this activity, tagged with the slot index.
        preloadedSlots.getOrNull(slotIndex)?.channel?.delegate = PodSlotCallbacks(this, slotIndex)
        anySlotRendered = true
        pauseAction = handle.pause
        resumeAction = handle.resume
        val slotView = handle.view
        // markDisplayed runs once the view is attached. cleanup runs when the next view replaces
        // it.
        setCurrentView({ handle.markDisplayed() }, { handle.cleanup() }, slotView)

        // Display duration timer for non-video slots (images)
        if (!slot.isVideo) {
            // Images end after a fixed delay. Video slots have no timer here and rely on their
            // slot callbacks.
            pendingJob = lifecycleScope.launch { PodHideDelay.hideAfterDelay(this@PodInterstitialActivity, slotIndex) }
        }

    }

    fun showEndCardSlot(slotIndex: Int, slot: PodResponseParser.PodSlot) {
        cancelPendingWork()
        // For example, slot 1 fills bar 2.
        setProgressBar(slotIndex * 2, 100) // Fill display bar for this slot
        val endCardAdm = slot.endCardAdm
        if (endCardAdm == null) {
            // With no end card markup, the pod goes straight on to the next slot.
            podController.advanceSlot(podController.slotCursor.hasMore())
            return
        }
        val slotHandle = preloadedSlots.getOrNull(slotIndex)
        val h = slotHandle?.handle
        // Uses the slot handle's CTA opener if there is one, otherwise the payload's. Blank URLs
        // are ignored.
        val slotClick = h?.openCtaUrl ?: clickHandler
        val endCardWebView = CreativeView(
            this,
            EndCardContent(endCardAdm, emptyMap()),
        ) { url -> if (url.isNotBlank()) slotClick(this, url) }
        setCurrentView(
            show = {},
            hide = { dismissEndCard(endCardWebView) },
            view = endCardWebView
        )

        // End card beacons are fired as soon as its view is attached.
        impressionTracker(
            endCardWebView,
            slot.endCardImpUrls,
            slot.endCardViewUrls,
        )

        pendingJob = lifecycleScope.launch { PodRefreshCoroutine(this@PodInterstitialActivity, slotIndex).refreshPod() }
    }

    /**
     * The new view is added and shown before the old one is removed, so the overlay never goes
     * empty. The old hide action runs last.
     */
    internal fun setCurrentView(show: () -> Unit, hide: () -> Unit, view: View) {
        val oldView = currentView
        val oldHide = hideAction
        currentView = view
        hideAction = hide
        overlay?.addView(view)
        show()
        if (oldView != null) (oldView.parent as? ViewGroup)?.removeView(oldView)
        oldHide()
    }

    override fun onResume() {
        super.onResume()
        paused = false
        playbackController?.timerState?.let { sw ->
            if (!sw.running) {
                sw.startMs = android.os.SystemClock.elapsedRealtime()
                sw.running = true
            }
        }
        resumeAction()
    }

    override fun onPause() {
        paused = true
        playbackController?.timerState?.let { sw ->
            if (sw.running) { sw.accumulatedMs += android.os.SystemClock.elapsedRealtime() - sw.startMs; sw.running = false }
        }
        pauseAction()
        super.onPause()
    }

    override fun onDestroy() {
        // Cancels both timers and tears down the current view. Every preloaded handle is then
        // cleaned up and its channel delegate detached, so late slot callbacks no longer reach
        // this activity.
        pendingJob?.cancel()
        playbackController?.timerJob?.cancel()
        removeEndCard()
        preloadedSlots.forEach { slot ->
            slot.handle?.cleanup?.invoke()
            slot.handle = null
            slot.channel.delegate = null
        }
        // The listener hears onDismissed once, after which the handler is dropped.
        podHandler?.onDismissed()
        podHandler = null
        super.onDestroy()
    }


    // Fills the bar in 50 ms steps over durationMs; steps taken while paused do not count.
    internal suspend fun animateProgress(barIndex: Int, durationMs: Long) {
        val step = 50L
        // For example, 6000 ms gives 120 ticks, so tick 60 sets the bar to 50. A duration under 50
        // ms still gets one tick.
        val maxTicks = (durationMs / step).toInt().coerceAtLeast(1)
        var tick = 0
        while (tick < maxTicks) {
            delay(step)
            // A paused step loops without counting, so time spent paused lengthens the fill.
            if (paused) continue
            tick++
            setProgressBar(barIndex, tick * 100 / maxTicks)
        }
    }

}
