/*
 * Builds a full-screen overlay for video playback with a progress bar, a mute button, a skip
 * button and an optional play/pause button, all styled and placed from a string-keyed config map.
 * The host calls updateProgress as playback moves; it fills the progress bar and, through
 * CountdownCalculator, drives the skip countdown, reporting remaining seconds through
 * onSkipCountdown and turning the skip button from a dimmed label into an active "Skip". The muted
 * and playing setters keep the icons in step with state the host sets, while taps report through
 * the constructor callbacks. The constructor casts many config entries directly, so those keys
 * must be present with the expected types.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * A null playbackSource turns off both the countdown reports and the skip button logic in
 * updateProgress; skipEnabled decides whether the skip button is added at all.
 */
class VideoOverlayView(
    context: Context,
    private val playbackSource: OffsetSpec?,
    private val config: Map<String, Any?>,
    applyInsets: Boolean,
    initialMuted: Boolean,
    private val onMuteChanged: (Boolean) -> Unit,
    private val onSkipClicked: () -> Unit,
    private val onPlayPauseClicked: ((Boolean) -> Unit)?,
    private val skipEnabled: Boolean,
    hideStaticPlayPause: Boolean,
    private val hideSkipLabel: Boolean,
    private val onSkipCountdown: (Int) -> Unit,
) : FrameLayout(context) {

    /**
     * Takes a Number or a numeric string from config, falls back to the same key in the defaults
     * map, then to 0; the double is truncated, so 2500.7 becomes 2500 ms.
     */
    private val skipTimerMs: Long = (
        when (val value = config["skip_timer_ms"]) {
            is Number -> value.toDouble()
            is String -> DoubleParser.parseDoubleOrNull(value)
            else -> null
        } ?: when (val value = DefaultPlayerConfig.defaultsLazy.value["skip_timer_ms"]) {
            is Number -> value.toDouble()
            is String -> DoubleParser.parseDoubleOrNull(value)
            else -> null
        }
    )?.toLong() ?: 0L
    private val skipMinViewPercent: Int =
        IntParamReader.readIntParam("skip_timer_min_video_view_percentage", config)
    /**
     * Latched once the skip button reaches its final state, so later updates stop touching it.
     */
    private var skipShown = false
    /**
     * Latched after the countdown reports Finished, so onSkipCountdown(0) is sent only once.
     */
    private var finished = false

    private val muteButton: ImageView
    private val skipButton: TextView
    private val progressBar: ProgressBar
    val playPauseButton: ImageView?
    var hideRunnable: Runnable? = null

    /**
     * The initializer does not run the setter, which is why init calls updateMuteIcon after
     * muteButton is assigned.
     */
    var muted: Boolean = initialMuted
        set(value) {
            field = value
            updateMuteIcon()
        }

    /**
     * Only the host changes this; a play/pause tap reports the wanted state without setting it,
     * and the icon follows when the host does.
     */
    var playing: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                playPauseButton?.setImageResource(if (value) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
                playPauseButton?.contentDescription = if (value) "Pause" else "Play"
            }
        }

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // If already attached, the current root insets are applied at once; otherwise a one-shot
        // attach listener does it and then removes itself.
        if (applyInsets) {
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                applyInsetPadding(v, insets)
                insets
            }
            if (ViewCompat.isAttachedToWindow(this)) {
                ViewCompat.getRootWindowInsets(this)?.let { applyInsetPadding(this, it) }
                ViewCompat.requestApplyInsets(this)
            } else {
                addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        ViewCompat.getRootWindowInsets(v)?.let { applyInsetPadding(v, it) }
                        ViewCompat.requestApplyInsets(this@VideoOverlayView)
                        removeOnAttachStateChangeListener(this)
                    }

                    override fun onViewDetachedFromWindow(v: View) {}
                })
            }
        }

        val controllerConfig = config
        // A missing or non-string value makes these casts throw during construction.
        val skipPosition = controllerConfig["skip_position"] as String
        val skipLabel = controllerConfig["skip_label"] as String
        val skipTextColor = controllerConfig["skip_text_color"] as String
        val skipButtonColor = controllerConfig["skip_button_color"] as String
        val muteIconSize = IntParamReader.readIntParam("mute_button_icon_size", config)
        val mutePosition = controllerConfig["mute_button_position"] as String
        val progressBarHeight = IntParamReader.readIntParam("progress_bar_height", config)
        val progressBarColor = LayoutUtils.parseColorOrDefault(controllerConfig["progress_bar_color"] as String, "#FFFFFF")
        val progressBarPosition = controllerConfig["progress_bar_position"] as String

        // max 1000 gives per-mille resolution; the layer ids let ProgressBar clip the coloured
        // layer horizontally from the start, so progress 250 shows a quarter.
        val progressBar = ProgressBar(
            context,
            null,
            android.R.attr.progressBarStyleHorizontal,
        ).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(progressBarHeight),
            ).apply {
                gravity = if (progressBarPosition == "top") Gravity.TOP else Gravity.BOTTOM
            }
            max = 1000
            progress = 0
            val background = GradientDrawable().apply {
                setColor(Color.parseColor("#B3808080"))
                cornerRadius = 0f
            }
            val progressDrawable = GradientDrawable().apply {
                setColor(progressBarColor)
                cornerRadius = 0f
            }
            val clipDrawable = ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL)
            val layerDrawable = LayerDrawable(arrayOf(background, clipDrawable)).apply {
                setId(0, android.R.id.background)
                setId(1, android.R.id.progress)
            }
            this.progressDrawable = layerDrawable
        }
        // Assigned even when not added to the layout, so updateProgress can always write to it.
        this.progressBar = progressBar
        if (controllerConfig["progress_bar_enabled"] as Boolean) addView(progressBar)

        val progressInsets = LayoutUtils.progressBarInsets(context, config)
        val muteButton = ImageView(context).apply {
            // The box is icon size plus 8 dp because of the 4 dp padding on each side; a
            // configured 24 gives a 32 dp box with a 24 dp icon.
            layoutParams = LayoutParams(
                dpToPx(muteIconSize + 8),
                dpToPx(muteIconSize + 8),
            ).apply {
                gravity = mutePosition.gravityFromPosition()
                setMargins(progressInsets.left, progressInsets.top, progressInsets.right, progressInsets.bottom)
            }
            setImageResource(android.R.drawable.ic_lock_silent_mode)
            setColorFilter(Color.WHITE)
            contentDescription = "Mute"
            isClickable = true
            isFocusable = true
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#80000000"))
                cornerRadius = dpToPx(14).toFloat()
            }
            setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
            setOnClickListener {
                muted = !muted
                onMuteChanged(muted)
            }
        }
        this.muteButton = muteButton
        if (controllerConfig["mute_button_enabled"] as Boolean) addView(muteButton)
        updateMuteIcon()

        val closeButtonIconSize = IntParamReader.readIntParam("close_button_icon_size", config)
        // Sized from the close icon setting; a corner radius of half the height gives a pill, and
        // minWidth equal to the height makes short labels a circle.
        val skipButtonHeight = dpToPx(closeButtonIconSize + 16)
        val skipButton = TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                skipButtonHeight,
            ).apply {
                gravity = skipPosition.gravityFromPosition()
                val dp16 = dpToPx(16)
                setMargins(dp16, dp16, dp16, dp16)
            }
            text = skipLabel
            setTextColor(LayoutUtils.parseColorOrDefault(skipTextColor, "#FFFFFF"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
            val hPad = dpToPx(12)
            setPadding(hPad, 0, hPad, 0)
            minWidth = skipButtonHeight
            elevation = dpToPx(4).toFloat()
            background = GradientDrawable().apply {
                setColor(LayoutUtils.parseColorOrDefault(skipButtonColor, "#FFFFFF"))
                cornerRadius = if (skipButtonHeight > 0) skipButtonHeight / 2f else dpToPx(14).toFloat()
            }
            isClickable = true
            isFocusable = true
            // Hidden until updateProgress first gets a Remaining or Finished countdown.
            visibility = GONE
            setOnClickListener { onSkipClicked() }
        }
        this.skipButton = skipButton
        if (skipEnabled) addView(skipButton)

        val playPauseEnabled = controllerConfig["play_pause_button_enabled"] as Boolean
        var ppButton: ImageView? = null
        // Built only when not hidden, enabled in config and given a callback; otherwise
        // playPauseButton stays null and every use is null-safe.
        if (!hideStaticPlayPause && playPauseEnabled && onPlayPauseClicked != null) {
            val ppIconSize = IntParamReader.readIntParam("play_pause_button_icon_size", config)
            val ppPosition = controllerConfig["play_pause_button_position"] as? String ?: "bottom_center"
            ppButton = ImageView(context).apply {
                layoutParams = LayoutParams(
                    dpToPx(ppIconSize + 8),
                    dpToPx(ppIconSize + 8),
                ).apply {
                    gravity = ppPosition.gravityFromPosition()
                    setMargins(progressInsets.left, progressInsets.top, progressInsets.right, progressInsets.bottom)
                }
                setColorFilter(Color.WHITE)
                isClickable = true
                isFocusable = true
                val ppHeight = dpToPx(ppIconSize + 8)
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#80000000"))
                    cornerRadius = if (ppHeight > 0) ppHeight / 2f else dpToPx(14).toFloat()
                }
                setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                visibility = GONE
                setOnClickListener {
                    // Sends the opposite of the current state and restarts the three-second hide
                    // timer.
                    onPlayPauseClicked.invoke(!playing)
                    scheduleAutoHide()
                }
            }

            addView(ppButton)
            ppButton.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
            ppButton.contentDescription = if (playing) "Pause" else "Play"
        }
        this.playPauseButton = ppButton
    }

    /**
     * Called repeatedly with the playback position; for example 15000 of 60000 ms gives progress
     * 250, and a duration of 0 or less leaves the bar unchanged.
     */
    fun updateProgress(positionMs: Long, durationMs: Long) {
        if (durationMs > 0) {
            val progress = (positionMs * 1000 / durationMs).toInt().coerceIn(0, 1000)
            progressBar.progress = progress
        }

        val offsetSpec = playbackSource
        // This countdown report runs whether or not the skip button is enabled, so onSkipCountdown
        // works even without a visible button.
        if (offsetSpec != null && !finished) {
            when (val countdown =
                CountdownCalculator.countdownFor(positionMs, durationMs, offsetSpec, skipTimerMs, skipMinViewPercent)) {
                is CountdownNotStarted -> {}
                is CountdownRemaining -> onSkipCountdown(countdown.remainingSeconds)
                is CountdownFinished -> {
                    finished = true
                    onSkipCountdown(0)
                }
            }
        }

        // Everything below only updates the skip button's look; after the final state is shown it
        // returns early.
        if (!skipEnabled || skipShown) return
        if (offsetSpec == null) return

        when (val countdown = CountdownCalculator.countdownFor(positionMs, durationMs, offsetSpec, skipTimerMs, skipMinViewPercent)) {
            is CountdownNotStarted -> {}
            is CountdownFinished -> {
                skipShown = true
                // With hideSkipLabel set, the button disappears when the countdown ends instead of
                // turning into "Skip".
                if (hideSkipLabel) {
                    skipButton.visibility = GONE
                } else {
                    skipButton.text = "Skip"
                    skipButton.isClickable = true
                    skipButton.alpha = 1f
                    skipButton.visibility = VISIBLE
                }
            }
            is CountdownRemaining -> {
                val skipLabel = config["skip_label"] as String
                // Adding 500 before the integer division rounds to the nearest second: 4600 ms
                // becomes 5100 / 1000 = 5.
                val skipoffsetSeconds = ((CountdownCalculator.offsetMillis(offsetSpec, durationMs, -1) + 500) / 1000).toInt()

                skipButton.visibility = VISIBLE
                // A label "Skip in {remaining}" with 3 seconds left reads "Skip in 3"; the button
                // stays dimmed and unclickable until Finished.
                skipButton.text = skipLabel.replace("{remaining}", countdown.remainingSeconds.toString()).replace("{offset}", skipoffsetSeconds.toString())
                skipButton.isClickable = false
                skipButton.alpha = 0.6f
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels a pending hide so it cannot fire after detach.
        hideRunnable?.let { removeCallbacks(it) }
        hideRunnable = null
    }

    fun scheduleAutoHide() {
        // Clearing any earlier runnable means repeated taps restart the three-second window
        // instead of stacking hides.
        hideRunnable?.let { removeCallbacks(it) }
        hideRunnable = null
        val r = Runnable { playPauseButton?.visibility = GONE }
        hideRunnable = r
        postDelayed(r, 3000)
    }

    private fun updateMuteIcon() {
        muteButton.setImageResource(
            if (muted) android.R.drawable.ic_lock_silent_mode else android.R.drawable.ic_lock_silent_mode_off
        )
        muteButton.contentDescription = if (muted) "Unmute" else "Mute"
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated toward zero.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    companion object {
        @JvmStatic fun applyInsetPadding(v: View, insets: WindowInsetsCompat) {
            // Pads the view by the larger of the system bar and display cutout insets on each side.
            val bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            v.setPadding(
                maxOf(bars.left, cutout.left),
                maxOf(bars.top, cutout.top),
                maxOf(bars.right, cutout.right),
                maxOf(bars.bottom, cutout.bottom),
            )
        }

        /**
         * Unknown position strings fall back to top-right, the same as "top_right".
         */
        private fun String.gravityFromPosition(): Int = when (this) {
            "top_left" -> Gravity.TOP or Gravity.START
            "top_center" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            "top_right" -> Gravity.TOP or Gravity.END
            "bottom_left" -> Gravity.BOTTOM or Gravity.START
            "bottom_center" -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            "bottom_right" -> Gravity.BOTTOM or Gravity.END
            else -> Gravity.TOP or Gravity.END
        }
    }

}
