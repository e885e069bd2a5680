/*
 * Builds a full-size overlay FrameLayout and, from a config map, adds up to two children: a text
 * CTA and an AdChoices logo. The constructor may first pad the layout for window insets. It then
 * sets up the CTA at once if the layout already has a height, or hands that step to a
 * layout-change listener, and always sets up AdChoices afterwards. Images arrive through OkHttp
 * callbacks, so views are held by WeakReference and UI changes are posted to a main-looper
 * Handler. A delayed CTA show is a Runnable on that Handler that is cancelled on detach, and
 * setCtaVisible toggles the same CTA view.
 */
package net.almenex.renderer.internal

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.ref.WeakReference
import kotlin.math.max
import net.almenex.renderer.logging.MNetLogger
import okhttp3.Request

/**
 * Overlay layout that hosts the CTA button and the AdChoices logo.
 *
 * [setCtaVisible] toggles the tracked CTA view's visibility without
 * removing/re-adding the view. AdChoices is not toggled.
 */
internal class AdOverlayLayout(
    context: Context,
    private val config: Map<String, Any?>,
    applyInsets: Boolean,
    private val onCtaClick: () -> Unit,
) : FrameLayout(context) {
    /**
     * Main-looper handler for the delayed CTA show, logo bitmap delivery and applyColorBackground,
     * so work started from network callbacks touches views on the UI thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Stays null until setupCta gets past its enabled and height checks, so setCtaVisible does
     * nothing before then.
     */
    private var ctaView: TextView? = null
    /**
     * Kept so onDetachedFromWindow can remove the pending delayed show.
     */
    private var ctaShowRunnable: Runnable? = null

    init {
        // Fills the parent so the gravities of the CTA and logo refer to the whole ad area.
        layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )

        if (applyInsets) {
            // Push CTA below status bar / above gesture nav, and inset past display cutouts.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                applyInsetsPadding(v, insets)
                // Returns the insets unconsumed, so child views still receive them.
                insets
            }
            // An already-attached view gets no fresh dispatch on its own, so the current root
            // insets are applied now and a new pass is requested; otherwise the work waits for
            // attach.
            if (ViewCompat.isAttachedToWindow(this)) {
                ViewCompat.getRootWindowInsets(this)?.let { applyInsetsPadding(this, it) }
                ViewCompat.requestApplyInsets(this)
            } else {
                addOnAttachStateChangeListener(AdOverlayInsetsAttachListener(this, this))
            }
        }

        // Wait for layout before adding CTA so the container height is known.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            // Pixel height is converted to dp and truncated, e.g. 301 px at density 2.0 gives
            // 150.5 and then 150 dp.
            setupCta(containerHeightDp = (height / context.resources.displayMetrics.density).toInt())
        } else {
            addOnLayoutChangeListener(HeightChangeListener(context, this))
        }
        // Runs whether the CTA was set up now or deferred, so the logo is usually added first when
        // the CTA waits for layout.
        setupAdChoices()
    }

    /**
     * Set up CTA button based on [config].
     *
     * @param containerHeightDp container height in dp. If <= 50dp, CTA is skipped.
     */
    fun setupCta(containerHeightDp: Int) {
        // config must hold cta_enabled as a Boolean; a missing or differently typed value throws
        // here, and the same holds for the other hard casts below.
        val enabled = config["cta_enabled"] as Boolean
        if (!enabled) {
            MNetLogger.d("AdOverlayLayout", "CTA disabled")
            return
        }

        // The limit is inclusive: 50 dp skips the CTA, 51 dp shows it.
        if (containerHeightDp <= 50) {
            MNetLogger.d(
                "AdOverlayLayout",
                "CTA skipped: container too small (${containerHeightDp}dp)",
            )
            return
        }

        val label = config["cta_label"] as String
        val delayMs = IntParamReader.readIntParam("cta_delay_timer_ms", config)
        val clickArea = config["cta_click_area"] as String
        val bgColor = config["cta_background_color"] as String
        // Optional key: a missing or non-String value becomes an empty string, which turns off the
        // image request and keeps the solid background.
        val bgImage = config["cta_background_image"] as? String ?: ""
        val textColor = config["cta_text_color"] as String
        val height = IntParamReader.readIntParam("cta_height", config)
        val position = config["cta_position"] as String

        MNetLogger.i(
            "AdOverlayLayout",
            "CTA enabled: label=\"$label\", position=$position, delay=${delayMs}ms, " +
                "clickArea=$clickArea",
        )

        val cta =
            createCtaView(
                label = label,
                textColor = textColor,
                bgColor = bgColor,
                heightDp = height,
                position = position,
                hasBackgroundImage = bgImage.isNotBlank(),
            )

        // Load background image if provided
        if (bgImage.isNotBlank()) {
            // The in-flight request holds only a weak reference, so it does not keep the CTA alive
            // if the overlay is discarded first.
            val weakCta = WeakReference(cta)
            val request =
                Request.Builder()
                    .url(bgImage)
                    .build()
            HttpClientFactory.clientLazy.value.newCall(request).enqueue(
                CtaImageCallback(weakCta, this, bgColor),
            )
        }

        // Apply delay if configured — use visibility toggle instead of removeView/addView
        if (delayMs > 0) {
            // GONE takes up no space and takes no clicks. With delayMs 3000 the view appears 3 s
            // after setup, and with 0 or less it is visible at once.
            cta.visibility = View.GONE
            ctaShowRunnable =
                Runnable {
                    cta.visibility = View.VISIBLE
                    MNetLogger.d("AdOverlayLayout", "CTA visible after ${delayMs}ms delay")
                }
            handler.postDelayed(ctaShowRunnable!!, delayMs.toLong())
        }

        // Stored before the delay runs out, so setCtaVisible can act early. A later
        // setCtaVisible(false) made during the delay is still followed by the runnable setting
        // VISIBLE.
        ctaView = cta
        addView(cta)

        // Ensure the CTA view gets proper layout bounds after being added.
        post { requestLayout() }
    }

    /**
     * Makes a centred 14sp label with 24dp side padding whose width wraps the text and whose
     * height is heightDp converted to pixels.
     */
    private fun createCtaView(
        label: String,
        textColor: String,
        bgColor: String,
        heightDp: Int,
        position: String,
        hasBackgroundImage: Boolean,
    ): TextView {
        val cta =
            TextView(context).apply {
                text = label
                // An unparseable text colour falls back to white.
                setTextColor(LayoutUtils.parseColorOrDefault(textColor, "#FFFFFF"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                gravity = Gravity.CENTER
                val hPadding =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        24f,
                        resources.displayMetrics,
                    ).toInt()
                setPadding(hPadding, 0, hPadding, 0)

                // Background
                background =
                    if (hasBackgroundImage) {
                        // No fill is drawn while an image background is pending, so the loaded
                        // image is not covered by a solid colour.
                        null
                    } else {
                        GradientDrawable().apply {
                            // An unparseable background colour falls back to black, drawn with 4dp
                            // rounded corners.
                            setColor(LayoutUtils.parseColorOrDefault(bgColor, "#000000"))
                            cornerRadius = LayoutUtils.dpToPx(context, 4).toFloat()
                        }
                    }

                // Click handling
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    MNetLogger.i("AdOverlayLayout", "CTA clicked")
                    onCtaClick()
                }
            }

        // Keep clear of the insets reserved on the matching edge.
        val insets = LayoutUtils.progressBarInsets(cta.context, config)
        // For example, 40 dp at density 2.5 gives 100 px.
        val heightPx =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                heightDp.toFloat(),
                resources.displayMetrics,
            ).toInt()

        // Position: top or bottom center
        val gravity = if (position == "top") Gravity.TOP else Gravity.BOTTOM
        cta.layoutParams =
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                heightPx,
            )
                .apply {
                    this.gravity = gravity or Gravity.CENTER_HORIZONTAL
                    // Only the margin on the edge the CTA sits against is set, from the top or
                    // bottom value of progressBarInsets.
                    if (position == "top") topMargin = insets.top else bottomMargin = insets.bottom
                }

        return cta
    }

    private fun setupAdChoices() {
        // config must hold adchoices_enabled as a Boolean; a missing value throws.
        val enabled = config["adchoices_enabled"] as Boolean
        if (!enabled) {
            MNetLogger.d("AdOverlayLayout", "AdChoices disabled")
            return
        }

        val logoUrl = config["adchoices_logo"] as String
        val linkUrl = config["adchoices_url"] as String
        val position = config["adchoices_position"] as String

        MNetLogger.i("AdOverlayLayout", "AdChoices enabled: position=$position")

        val logoView: ImageView =
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "AdChoices"
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    MNetLogger.i("AdOverlayLayout", "AdChoices clicked")
                    try {
                        // Uri.parse does not check the link. When no activity can handle it, the
                        // click is only logged.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)))
                    } catch (e: ActivityNotFoundException) {
                        MNetLogger.e("AdOverlayLayout", "No browser to open AdChoices URL")
                    }
                }
            }

        // The height is fixed at 12dp, and the width follows the bitmap's aspect ratio through
        // WRAP_CONTENT plus adjustViewBounds.
        val logoHeightPx =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                context.resources.displayMetrics,
            ).toInt()
        // Any unknown position string falls back to top-end. START and END flip in right-to-left
        // layouts.
        val gravity: Int =
            when (position) {
                "top_left" -> Gravity.TOP or Gravity.START
                "bottom_left" -> Gravity.BOTTOM or Gravity.START
                "bottom_right" -> Gravity.BOTTOM or Gravity.END
                else -> Gravity.TOP or Gravity.END
            }

        logoView.layoutParams =
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                logoHeightPx,
            ).apply {
                this.gravity = gravity
            }
        logoView.adjustViewBounds = true
        // Stays hidden and unclickable until a bitmap is delivered.
        logoView.visibility = View.GONE
        addView(logoView)

        // Load and cache logo image
        val weakLogoView = WeakReference(logoView)

        // Cache hit: apply immediately and return — no listener overhead
        // Cache miss: enqueue a single callback; loading flag prevents duplicate HTTP
        val cache = AdChoicesIconCache
        // May be called from a network thread, so it posts to the main handler. It does nothing if
        // the logo view has already been collected.
        val logoCallback: (Bitmap) -> Unit = { bitmap ->
            val view = weakLogoView.get()
            if (view != null) {
                handler.post {
                    view.setImageBitmap(bitmap)
                    view.visibility = View.VISIBLE
                }
            }
        }
        // Locking the shared cache object makes the hit check, callback queueing and loading flag
        // atomic across overlays on different threads.
        synchronized(cache) {
            val cached = cache.cachedBitmap
            // A cached bitmap counts as a hit only for the same URL, and it is applied without
            // touching pendingCallbacks.
            if (cached != null && cache.cachedUrl == logoUrl) {
                logoCallback(cached)
                return
            }
            // Queued before the loading check, so overlays that arrive while a request is in
            // flight wait on that request rather than starting their own.
            cache.pendingCallbacks.add(logoCallback)
            if (cache.loading) return
            cache.loading = true
            // New URL — reset cached bitmap so stale image is not shown
            if (cache.cachedUrl != logoUrl) {
                cache.cachedBitmap = null
                cache.cachedUrl = logoUrl
            }
            val request = Request.Builder().url(logoUrl).build()
            HttpClientFactory.clientLazy.value.newCall(request).enqueue(AdChoicesIconCallback())
        }
    }

    /** Gives the referenced view a rounded solid background in [color], on the main thread. */
    fun applyColorBackground(
        viewRef: WeakReference<out View>,
        color: String,
    ) {
        // Posted to the main handler, so it can be called from any thread. It exits quietly if the
        // view is gone.
        handler.post {
            val view = viewRef.get() ?: return@post
            view.background =
                GradientDrawable().apply {
                    setColor(LayoutUtils.parseColorOrDefault(color, "#000000"))
                    cornerRadius = LayoutUtils.dpToPx(context, 4).toFloat()
                }
        }
    }

    // Pads the view past the system bars (even when hidden) and the display cutout.
    fun applyInsetsPadding(
        view: View,
        insets: WindowInsetsCompat,
    ) {
        // Each edge uses the larger of system bar and cutout, e.g. a 24 px status bar with an 80
        // px top cutout gives 80 px top padding.
        val bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        // FrameLayout places children inside its padding, so the CTA and logo both shift inward.
        view.setPadding(
            max(bars.left, cutout.left),
            max(bars.top, cutout.top),
            max(bars.right, cutout.right),
            max(bars.bottom, cutout.bottom),
        )
    }

    fun setCtaVisible(visible: Boolean) {
        ctaView?.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Only the pending show is removed and it is never reposted, so a CTA still GONE at detach
     * stays hidden unless setCtaVisible(true) is called.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ctaShowRunnable?.let { handler.removeCallbacks(it) }
        ctaShowRunnable = null
    }
}
