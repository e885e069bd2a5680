/*
 * Shows one full-screen interstitial ad whose render handle is taken out of a shared registry by
 * the id carried in the launching intent. onCreate parses the ad controls and builds a root
 * FrameLayout that holds the hosted ad view inside an end-card controller's frame, a close button
 * and an insets listener. For display ads it also starts a countdown job and an optional delayed
 * end-card swap. A foreground-only stopwatch, kept up by onResume and onPause, is compared against
 * a SessionState snapshot in getRemainingTime. A close tap either swaps to the end card, which
 * restarts the countdown, or finishes. onDestroy unregisters the activity, cleans up, may grant
 * the reward once and reports the dismissal.
 */
package net.almenex.renderer.standalone

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.almenex.renderer.internal.AdConfigParser
import net.almenex.renderer.internal.AdKind
import net.almenex.renderer.internal.BackgroundLoader
import net.almenex.renderer.internal.CloseButtons
import net.almenex.renderer.internal.CountdownUpdater
import net.almenex.renderer.internal.DismissResult
import net.almenex.renderer.internal.EdgeToEdgeUtils
import net.almenex.renderer.internal.EndCardController
import net.almenex.renderer.internal.EndCardSwapCoroutine
import net.almenex.renderer.internal.InterstitialBackCallback
import net.almenex.renderer.internal.InterstitialControls
import net.almenex.renderer.internal.InterstitialRegistry
import net.almenex.renderer.internal.InterstitialRenderHandle
import net.almenex.renderer.internal.LayoutUtils
import net.almenex.renderer.internal.PhaseType
import net.almenex.renderer.internal.PositionLayoutParams
import net.almenex.renderer.internal.SessionState
import net.almenex.renderer.internal.Stopwatch
import net.almenex.renderer.logging.MNetLogger

/**
 * Full-screen interstitial activity for standalone embedding.
 *
 * Hosts a single ad ([InterstitialRenderHandle]) in two phases:
 *
 *  - **Primary.** The creative plays and the close button becomes usable once
 *    [getRemainingTime] reaches zero. The countdown starts from
 *    [InterstitialControls.skipOffsetMs] plus [InterstitialControls.skipTimerMs].
 *
 *  - **End card.** When [EndCardController.swapToEndCard] reports a swap,
 *    [enterEndCardPhase] restarts the close countdown with
 *    [InterstitialControls.endCardCloseDelayTimerMs].
 *
 * Lifecycle bookkeeping:
 *  - [onCreate] takes the handle from [InterstitialRegistry] and registers the
 *    activity under its adId.
 *  - [onResume] and [onPause] keep [elapsedTimer] running only while the activity
 *    is in the foreground and forward to [adData]'s `resume` / `pause`.
 *  - [onDestroy] unregisters, detaches the hosted view, runs the handle's
 *    `cleanup` callback, grants the reward if the time is up and notifies the
 *    listener of the dismissal.
 *
 * Reward is delivered at most once via [rewardGranted]. See [notifyReward].
 *
 * ## Edge-to-edge
 *
 * The window is configured via [EdgeToEdgeUtils.enableEdgeToEdge]. The larger of
 * the system bar and display cutout insets is added to the 16dp margin of the
 * close button and the label.
 */
class MNetInterstitialActivity : ComponentActivity() {
    /**
     * Set only after onCreate finds a handle, and nulled in onDestroy after the reward check, so
     * later callbacks such as notifyReward quietly do nothing.
     */
    var adData: InterstitialRenderHandle? = null
    /** Cached reference to the listener-carrying [AdHolder]. */
    var holder: AdHolder? = null
    /**
     * The position string the label was placed with, kept so the insets listener can re-apply
     * margins to the label on the same edges later.
     */
    var labelPosition = ""
    var closeButton: ImageView? = null
    var label: TextView? = null
    internal lateinit var controls: InterstitialControls
    lateinit var adKind: AdKind
    var adId: String? = null
    /**
     * Guard that keeps onUserEarnedReward to a single call for the life of this activity.
     */
    var rewardGranted: Boolean = false
    var rootLayout: FrameLayout? = null
    var endCardView: EndCardController? = null
    /**
     * Holds the active phase and the countdown for that phase; getRemainingTime treats countdownMs
     * + durationMs as the countdown length and elapsedMs as the stopwatch reading when the phase
     * began.
     */
    lateinit var phaseModel: SessionState
    /**
     * Runs CountdownUpdater; it is cancelled and relaunched when the end card phase needs a fresh
     * countdown.
     */
    var displayJob: Job? = null
    /**
     * Pending delayed swap to the end card for display ads; it is cancelled once the user exits or
     * the swap has happened, so it cannot fire a second time.
     */
    var endCardJob: Job? = null
    /**
     * True only when the mode matching the ad kind is on and the default end card has non-blank
     * markup; createEndCard sets it.
     */
    var hasEndCardAdm: Boolean = false
    /**
     * Measures foreground time only, because onPause stops it and onResume restarts it, so
     * countdowns do not advance while the activity is hidden.
     */
    val elapsedTimer = Stopwatch()

    // ---- Top-level lifecycle ------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retrieve the handle registered under the ad id passed in the intent.
        val adId = intent?.getStringExtra("net.almenex.renderer.AD_ID")
        // Removing the handle under the registry lock means only one activity can ever take a
        // given handle; a second launch with the same id gets null and finishes.
        val handle = if (adId != null) synchronized(InterstitialRegistry.INSTANCE) { InterstitialRegistry.requests.remove(adId) } else null

        // Returning here leaves controls and phaseModel uninitialized, which is why onDestroy
        // checks phaseModel with isInitialized before asking for the remaining time.
        if (adId == null || handle == null) {
            MNetLogger.e("MNetInterstitialActivity", "No handle for adId=$adId, finishing")
            finish()
            return
        }

        this.adId = adId
        this.adData = handle.handle
        this.holder = handle.listener
        controls = AdConfigParser.parseOptions(handle.controls)
        // Any handle whose isVideo is not exactly true, including a null adData, is treated as a
        // display ad.
        adKind = if (adData?.isVideo == true) AdKind.VIDEO else AdKind.DISPLAY
        InterstitialRegistry.INSTANCE.register(adId, this)

        EdgeToEdgeUtils.enableEdgeToEdge(window)

        requestedOrientation = handle.orientation

        // Restart the foreground stopwatch from zero.
        val startMs = SystemClock.elapsedRealtime()
        // The stopwatch starts at zero and running is set true here, so the first onResume keeps
        // this start time and does not reset it.
        elapsedTimer.accumulatedMs = 0L
        elapsedTimer.startMs = startMs
        elapsedTimer.running = true

        val kind = adKind
        // The primary countdown is skipOffsetMs + skipTimerMs measured from the current stopwatch
        // reading; for example, 5000 + 0 recorded at elapsed 0 leaves 2000 ms at elapsed 3000.
        phaseModel = SessionState(kind == AdKind.VIDEO, controls.skipOffsetMs, controls.skipTimerMs).also {
            val elapsed = elapsedTimer.currentPosition(SystemClock.elapsedRealtime())
            it.phase = PhaseType.PRIMARY
            it.durationMs = controls.skipOffsetMs
            it.countdownMs = controls.skipTimerMs
            it.elapsedMs = elapsed
        }

        val fl = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        BackgroundLoader.setBackgroundAndLoad(fl, controls.adBackgroundColor, controls.adBackgroundImage)
        rootLayout = fl

        // Create endcard controller and wire callbacks
        val endCardController = createEndCard(handle.handle, fl)
        endCardView = endCardController
        val hostedView = handle.handle.view
        // The hosted view must be detached from any earlier parent first, since Android throws
        // when a view that already has a parent is added again.
        endCardController.primaryCreative = hostedView
        (hostedView.parent as? ViewGroup)?.removeView(hostedView)
        hostedView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        // Index 0 places the ad view beneath any other children of the controller's frame.
        endCardController.container.addView(hostedView, 0)

        // Pre-create the end card view when swapping is enabled.
        endCardView?.let { endCard ->
            if (endCard.swapEnabled && endCard.preloadedEndCard == null) {
                endCard.preloadedEndCard = endCard.createEndCard()
            }
        }

        // The button size is the icon size plus 16 dp in pixels; for example, a 24 dp icon at
        // density 2.0 gives 80 px.
        addCloseButton(fl, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, controls.closeButtonIconSizeDp.toFloat() + 16f, resources.displayMetrics).toInt())

        // The listener is installed before setContentView, and requestApplyInsets makes sure it
        // runs once the view is attached.
        installInsetsListener(fl)

        // Set up screen
        setContentView(fl)

        // Route back presses through the interstitial's back callback
        onBackPressedDispatcher.addCallback(this, InterstitialBackCallback(this))

        // Only display ads get a countdown job here; for video, the close button starts invisible
        // in addCloseButton.
        if (adKind == AdKind.DISPLAY) {
            displayJob?.cancel()
            displayJob = lifecycleScope.launch {
                CountdownUpdater(this@MNetInterstitialActivity).run(this)
            }
        }

        if (adKind == AdKind.DISPLAY) {
            val endCard = adData?.defaultEndCard
            // The delayed swap is scheduled only for display ads with end-card display mode on,
            // non-blank end-card markup and a positive delay.
            if (controls.endCardDisplayEnabled && endCard?.adm?.isNotBlank() == true) {
                val delayMs = controls.endCardDisplayDelayTimerMs
                if (delayMs > 0) {
                    endCardJob?.cancel()
                    endCardJob = lifecycleScope.launch {
                        EndCardSwapCoroutine(delayMs, this@MNetInterstitialActivity).execute()
                    }
                }
            }
        }

        // Notify displayed listener
        handle.handle.markDisplayed()
        holder?.interstitial?.listener?.onAdDisplayed()
    }

    override fun onResume() {
        super.onResume()
        val timer = elapsedTimer
        val now = SystemClock.elapsedRealtime()
        // Restarts the stopwatch only when onPause stopped it, which keeps onCreate's start time
        // on the first resume.
        if (!timer.running) {
            timer.startMs = now
            timer.running = true
        }
        adData?.resume?.invoke()
    }

    override fun onPause() {
        val timer = elapsedTimer
        val now = SystemClock.elapsedRealtime()
        if (timer.running) {
            // Folds the foreground span into the running total; for example, started at 1000,
            // paused at 4000 with 0 accumulated, the total becomes 3000.
            timer.accumulatedMs = now - timer.startMs + timer.accumulatedMs
            timer.running = false
        }
        adData?.pause?.invoke()
        super.onPause()
    }

    override fun onDestroy() {
        displayJob?.cancel()
        endCardJob?.cancel()

        // Unregister only if we're still the current registered activity
        adId?.let { id ->
            synchronized(InterstitialRegistry.INSTANCE) {
                val ref = InterstitialRegistry.activityRefs[id]
                // The identity check keeps a newer activity registered under the same id from
                // being removed by an older instance that is being torn down.
                if (ref?.get() === this) {
                    InterstitialRegistry.activityRefs.remove(id)
                }
            }
        }

        // Detach hosted view from its parent
        (adData?.view?.parent as? ViewGroup)?.removeView(adData?.view)

        // Clean up ad data
        adData?.cleanup?.invoke()

        // Grant reward once the time is up unless dismissal was already handled
        if (!dismissHandled && ::phaseModel.isInitialized && getRemainingTime() <= 0) {
            // This must run before adData is nulled below, because notifyReward reads isRewarded
            // from the handle.
            notifyReward()
        }

        holder?.interstitial?.listener?.onAdDismissed()

        // Release references
        holder = null
        adData = null
        // The web views of both the prepared and the shown end card are destroyed before the
        // controller reference is dropped.
        endCardView?.preloadedEndCard?.destroyWebView()
        endCardView?.preloadedEndCard = null
        endCardView?.endCard?.destroyWebView()
        endCardView = null
        rootLayout = null

        super.onDestroy()
    }

    // ---- Endcard swap -------------------------------------------------------

    fun createEndCard(handle: InterstitialRenderHandle, layout: FrameLayout): EndCardController {
        val kind = adKind
        val ctl = controls
        val endcard = handle.defaultEndCard
        // Video ads check endCardVideoEnabled and display ads check endCardDisplayEnabled; in both cases
        // the default end card also needs non-blank markup.
        hasEndCardAdm = (if (kind === AdKind.VIDEO) ctl.endCardVideoEnabled else ctl.endCardDisplayEnabled) && endcard?.adm?.isNotBlank() == true
        return EndCardController(this, layout, endcard,
            hasEndCardAdm, { url ->
                handle.openCtaUrl(this@MNetInterstitialActivity, url as String)
                Unit
            }, { view -> handle.fireEndCardImpression(view as View) }, { handle.cleanup() }, { finish() })
    }

    // ---- Close button --------------------------------------------------------

    fun addCloseButton(fl: FrameLayout, defaultPaddingPx: Int) {
        // When closeAfterFinish is on, the ad closes itself and no button is created; closeButton
        // stays null and later visibility and inset updates become no-ops through safe calls.
        if (controls.closeAfterFinish) return
        val btn = CloseButtons.createCloseButton(this, defaultPaddingPx) { finishWhenTimeUp() }
        val marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        val btnLp = PositionLayoutParams.layoutParamsFor(defaultPaddingPx, marginPx, controls.closePosition)
        btn.layoutParams = btnLp
        val kind = adKind
        val ctl = controls
        // INVISIBLE keeps the button's layout space; a display ad with a skip offset and timer of
        // 0 + 0 shows the button at once.
        btn.visibility = if (kind == AdKind.VIDEO || ctl.skipOffsetMs + ctl.skipTimerMs > 0) View.INVISIBLE else View.VISIBLE
        closeButton = btn
        fl.addView(btn)
    }

    // ---- WindowInsets ----

    fun installInsetsListener(fl: FrameLayout) {
        val defaultPaddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(fl) { _, insets ->
            val bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val pad = Insets.max(bars, cutout)
            closeButton?.let {
                applyInsets(it, controls.closePosition, pad, defaultPaddingPx)
            }
            label?.let {
                applyInsets(it, labelPosition, pad, defaultPaddingPx)
            }
            // The insets are returned unchanged, so this listener only adjusts margins and does
            // not consume them.
            insets
        }
        ViewCompat.requestApplyInsets(fl)
    }

    // ---- Lifecycle / reward -------------------------------------------------

    fun finishWhenTimeUp() {
        // Taps are ignored while any countdown time remains.
        if (getRemainingTime() <= 0) exitOrEndCard()
    }

    fun exitOrEndCard() {
        endCardJob?.cancel()
        // A missing controller counts as DISMISS, so the activity simply finishes.
        if ((endCardView?.swapToEndCard() ?: DismissResult.DISMISS) === DismissResult.SWAPPED_TO_ENDCARD) {
            enterEndCardPhase()
            return
        }
        finish()
    }

    fun notifyReward() {
        val handle = adData ?: return
        // Does nothing for non-rewarded ads or once the reward has been granted.
        if (!handle.isRewarded || rewardGranted) return

        rewardGranted = true
        holder?.interstitial?.listener?.onUserEarnedReward()
    }

    // ---- End card helpers ---------------------------------------------------

    fun isPrimaryRewardable(): Boolean {
        val model = phaseModel
        val h = adData
        // Decides the label's position and style in addLabel: it is true only before the end card
        // phase and only for rewarded ads.
        return model.phase === PhaseType.PRIMARY && h?.isRewarded == true
    }

    fun addLabel() {
        // Safe to call again while a label exists; it also does nothing before rootLayout is set
        // or after onDestroy clears it.
        if (label != null) return
        val fl = rootLayout ?: return

        val ctl = controls
        val paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (ctl.closeButtonIconSizeDp + 16).toFloat(), resources.displayMetrics).toInt()

        // PRIMARY + REWARDED uses skipPosition; all other combos use closePosition.
        val position = if (isPrimaryRewardable()) ctl.skipPosition else ctl.closePosition
        labelPosition = position

        // PRIMARY + REWARDED shows a countdown pill; all other combos a round label.
        val isRewardLabel = isPrimaryRewardable()

        val bgColor = LayoutUtils.parseColorOrDefault(ctl.skipButtonColor, "#FFFFFF")

        val tv = TextView(this).apply {
            setTextColor(LayoutUtils.parseColorOrDefault(ctl.skipTextColor, "#FFFFFF"))
            background = GradientDrawable().apply {
                if (isRewardLabel) {
                    shape = GradientDrawable.RECTANGLE
                    // A very large corner radius rounds both ends fully, which turns the rectangle
                    // into a pill.
                    cornerRadius = 9999f
                    setColor(bgColor)
                } else {
                    shape = GradientDrawable.OVAL
                    setColor(bgColor)
                }
            }
            elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt().toFloat()
            textSize = 14f
            gravity = Gravity.CENTER
            if (isRewardLabel) {
                val hPad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
                setPadding(hPad, 0, hPad, 0)
                // Keeps the pill at least as wide as the close-button size computed above.
                minWidth = paddingPx
            }
        }

        val marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        val lp = PositionLayoutParams.layoutParamsFor(paddingPx, marginPx, position)
        // The pill label widens to fit its text.
        if (isRewardLabel) lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        tv.layoutParams = lp
        label = tv
        fl.addView(tv)

        // Apply current insets to keep the label clear of system bars.
        rootLayout?.let { root ->
            val insets = ViewCompat.getRootWindowInsets(root)
            // The insets listener only runs when insets are dispatched, so a label added later is
            // offset right away from the current root insets, or from none when the view is not
            // attached.
            val innerPad = if (insets != null) {
                val bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
                val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                Insets.max(bars, cutout)
            } else {
                Insets.NONE
            }
            val defaultPaddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
            applyInsets(tv, position, innerPad, defaultPaddingPx)
        }
    }


    fun removeLabel() {
        val tv = label ?: return
        (tv.parent as? ViewGroup)?.removeView(tv)
        // Clearing the field lets addLabel create a new label later.
        label = null
    }


    @Suppress("CognitiveComplexMethod", "ReturnCount", "NestedBlockDepth")
    fun getRemainingTime(): Long {
        val model = phaseModel
        val elapsed = elapsedTimer.currentPosition(SystemClock.elapsedRealtime())
        // In a live primary phase the time is open-ended until the model is paused or ended, and
        // then it is 0.
        return if (model.phase === PhaseType.PRIMARY && model.live) {
            if (model.paused || model.ended) 0L else Long.MAX_VALUE
        } else {
            val expiry = model.countdownMs + model.durationMs
            // A non-positive countdown means no wait; otherwise the time since the phase snapshot
            // is subtracted and the result is floored at 0.
            if (expiry <= 0) 0L else (expiry - (elapsed - model.elapsedMs)).coerceAtLeast(0L)
        }
    }

    /**
     * Transitions the interstitial to the **end card phase**:
     *  1. Record phase elapsed, switch phase to ENDCARD, reset the close countdown.
     *  2. Remove any primary-phase label overlay.
     *  3. If the end card has no close delay, reveal the close button immediately.
     *  4. Otherwise keep the close button hidden and restart [displayJob].
     */
    fun enterEndCardPhase() {
        MNetLogger.i("MNetInterstitialActivity", "Entering end card phase")
        val delay = controls.endCardCloseDelayTimerMs
        phaseModel.let { model ->
            val elapsed = elapsedTimer.currentPosition(SystemClock.elapsedRealtime())
            model.phase = PhaseType.ENDCARD
            model.durationMs = 0L
            // The end-card countdown becomes exactly the delay from now; for example, with a 3000
            // ms delay entered at elapsed 12000, 1500 ms remain at elapsed 13500.
            model.countdownMs = delay
            model.elapsedMs = elapsed
        }

        endCardJob?.cancel()
        displayJob?.cancel()
        removeLabel()

        val btn = closeButton
        // With a delay, the button stays hidden while a fresh CountdownUpdater runs against the
        // new phase values.
        if (delay > 0) {
            btn?.visibility = View.INVISIBLE
            displayJob?.cancel()
            displayJob = lifecycleScope.launch {
                CountdownUpdater(this@MNetInterstitialActivity).run(this)
            }
        } else {
            btn?.visibility = View.VISIBLE
        }
    }

    var closeEnabled: Boolean = false
    var skipEnabled: Boolean = false
    /**
     * When true, onDestroy skips the reward check.
     */
    var dismissHandled: Boolean = false

    companion object {
        var activeCount: Int = 0

        /**
         * Offsets [view]'s margins by [insets] plus [marginPx] on the edges named
         * by [position] ("top"/"bottom" prefix, "left"/"right" suffix).
         */
        fun applyInsets(view: View, position: String, insets: Insets, marginPx: Int) {
            // Expects the view's layout params to already be FrameLayout.LayoutParams, as set by
            // PositionLayoutParams in this class.
            val params = view.layoutParams as FrameLayout.LayoutParams
            // Only matching edges change; for example, "top_right" sets the top and end margins,
            // and a position with none of these words leaves the margins untouched.
            if (position.startsWith("top")) {
                params.topMargin = insets.top + marginPx
            }
            if (position.startsWith("bottom")) {
                params.bottomMargin = insets.bottom + marginPx
            }
            if (position.endsWith("left")) {
                // Start and end margins follow the layout direction, so in right-to-left layouts
                // "left" lands on the right edge.
                params.marginStart = insets.left + marginPx
            } else if (position.endsWith("right")) {
                params.marginEnd = insets.right + marginPx
            }
            view.layoutParams = params
        }
    }
}
