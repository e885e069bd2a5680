/*
 * Shows a landing page full screen in a WebView, with a thin progress bar along the top and a
 * close button at the top-start corner, all built in code. onCreate reads the URL, close delay and
 * optional script URL from the intent. It finishes at once when the URL is missing or blank, and
 * otherwise builds the layout, which starts loading the page. A main-looper handler runs two
 * delayed jobs: one reveals the close button and one adds a script tag to the page. onDestroy
 * cancels both before tearing down the WebView, and jsInjected keeps the script from being added
 * more than once per activity.
 */
package net.almenex.renderer.creative.browser

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import net.almenex.renderer.MNetSDK
import net.almenex.renderer.internal.BrowserBackCallback
import net.almenex.renderer.internal.BrowserWebViewClient
import net.almenex.renderer.internal.CloseButtons
import net.almenex.renderer.internal.ProgressWebChromeClient
import net.almenex.renderer.logging.MNetLogger

/**
 * Activity that hosts a WebView for opening a landing page.
 *
 * ## Intent extras
 *
 * - `extra_url` (String, required) — the landing URL to open
 * - `extra_close_delay_ms` (Int, default 0) — delay before showing the close button.
 *   0 = show immediately.
 * - `extra_js_url` (String, optional) — JS URL to inject into the landing page
 *
 * ## Close button
 *
 * The close button is hidden until the delay elapses, then shown. It is always
 * rendered via [View.VISIBLE] / [View.INVISIBLE] — never removed from layout.
 */
public class MNetBrowserActivity : ComponentActivity() {

    /**
     * Held so onDestroy can stop and destroy the WebView; it stays null when onCreate finishes
     * early, and is cleared again after teardown.
     */
    @JvmField var webView: WebView? = null
    /**
     * Bound to the main looper, so both delayed jobs run on the UI thread, where the button and
     * the WebView may be touched.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroy can cancel a pending reveal; it stays null when the close delay is zero or
     * less.
     */
    private var closeTimer: Runnable? = null
    @JvmField var injectTimer: Runnable? = null
    /**
     * Set only inside injectLandingScript; once true, both scheduling and running return early, so
     * the script tag is added at most once.
     */
    @JvmField var jsInjected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge: content draws behind system bars. The root layout is padded
        // below the status bar and above the navigation bar via insets handling.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Clearing FULLSCREEN and forcing not-fullscreen keeps the status bar shown; with decor
        // fitting off, the insets listener below supplies the spacing instead.
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Transparent system bars.
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT

        // Dark status/nav bar icons.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Light-appearance bars draw dark icons, which stay readable over the white background
        // that buildLayout sets.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        // Explicitly show system bars.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        controller.show(WindowInsetsCompat.Type.systemBars())

        val url = intent.getStringExtra("extra_url")
        // A null, empty or whitespace-only URL ends the activity before any view or timer exists,
        // so onDestroy then has nothing to cancel.
        if (url.isNullOrBlank()) {
            MNetLogger.e(TAG, "No URL provided, finishing")
            finish()
            return
        }

        // Any value of zero or below shows the close button at once, because buildLayout hides it
        // only when the delay is positive.
        val closeDelayMs = intent.getIntExtra("extra_close_delay_ms", 0)
        val jsUrl = intent.getStringExtra("extra_js_url")

        MNetLogger.i(TAG, "Opening: $url (closeDelay=${closeDelayMs}ms, hasJs=${jsUrl != null})")

        val root = buildLayout(url, closeDelayMs, jsUrl)
        setContentView(root)

        // Pad the root layout below the status bar and above the nav bar.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only top and bottom are padded: a 24 px status bar and a 48 px nav bar give padding
            // (0, 24, 0, 48). The insets are returned unconsumed.
            view.setPadding(0, bars.top, 0, bars.bottom)
            windowInsets
        }
        // Asks for an insets pass now, because the listener is attached after the view is already
        // set as content.
        ViewCompat.requestApplyInsets(root)

        onBackPressedDispatcher.addCallback(this, BrowserBackCallback(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Timers are removed first, so no delayed job reaches the button or the WebView after
        // destruction.
        closeTimer?.let { handler.removeCallbacks(it) }
        closeTimer = null
        injectTimer?.let { handler.removeCallbacks(it) }
        injectTimer = null
        // Stop, detach, blank the page and swap in plain clients before destroy, which drops the
        // clients that were given the progress bar and this activity.
        webView?.let { wv ->
            wv.stopLoading()
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.loadUrl("about:blank")
            wv.webViewClient = WebViewClient()
            wv.webChromeClient = WebChromeClient()
            wv.destroy()
        }
        webView = null
        MNetLogger.d(TAG, "Destroyed, WebView cleaned up")
    }

    /** Assembles the activity layout: WebView + ProgressBar + close button. */
    private fun buildLayout(url: String, closeDelayMs: Int, jsUrl: String?): FrameLayout {
        return FrameLayout(this).apply {
            // In this FrameLayout, children stack in the order they are added, so later views draw
            // on top.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.WHITE)

            // Progress bar — attached to the top
            val progressBar = ProgressBar(
                this@MNetBrowserActivity,
                null,
                android.R.attr.progressBarStyleHorizontal,
            ).apply {
                // The height is 3 dp in pixels; at a density of 2.75 that is 8.25, which toInt
                // truncates to 8 px.
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics,
                    ).toInt(),
                ).apply { gravity = Gravity.TOP }
                isIndeterminate = false
                // A determinate 0–100 range, so a load percentage maps straight onto progress.
                max = 100
                progress = 0
            }

            // WebView — fills the screen
            val wv = WebView(this@MNetBrowserActivity).apply {
                settings.apply {
                    @Suppress("SetJavaScriptEnabled")
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                    setGeolocationEnabled(false)
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                    // Appends a renderer token and the SDK version to the WebView's default agent
                    // instead of replacing it.
                    userAgentString = "$userAgentString MediaNetRenderer/${MNetSDK.VERSION}"
                }
                // The client receives the progress bar, this activity, the script URL and this
                // WebView; scheduleJsInjection is the only path in this class to the injection.
                webViewClient = BrowserWebViewClient(progressBar, this@MNetBrowserActivity, jsUrl, this)
                webChromeClient = ProgressWebChromeClient(progressBar)
                loadUrl(url)
            }
            webView = wv

            addView(wv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            // Added after the WebView so the bar draws over the page; the close button, added
            // last, sits above both.
            addView(progressBar)

            // Close button — always added; hidden if delay > 0
            val closeBtn = createCloseButton()
            addView(closeBtn)

            // For a delay of 3000, the button is INVISIBLE, so it keeps its place in the layout,
            // until the posted runnable fires 3000 ms later.
            if (closeDelayMs > 0) {
                closeBtn.visibility = View.INVISIBLE
                val timer = Runnable { showCloseButton(closeBtn, closeDelayMs) }
                closeTimer = timer
                this@MNetBrowserActivity.handler.postDelayed(timer, closeDelayMs.toLong())
            }
        }
    }

    /** Creates the close button overlay at the top-start corner. */
    private fun createCloseButton(): ImageView {
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics,
        ).toInt()
        // The cast throws unless CloseButtons gave the button FrameLayout params; a click finishes
        // the activity.
        return CloseButtons.createCloseButton(this, sizePx) { finish() }.apply {
            (layoutParams as FrameLayout.LayoutParams).apply {
                gravity = Gravity.TOP or Gravity.START
                // Margins of 8 dp from the top and 12 dp from the start edge, converted to pixels
                // for the current density.
                topMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics,
                ).toInt()
                marginStart = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics,
                ).toInt()
            }
        }
    }

    /** Schedules a one-time JS injection after a 500 ms delay, replacing any pending one. */
    fun scheduleJsInjection(view: WebView, jsUrl: String?) {
        // A call with no script URL, or after injection, does nothing. Each call cancels the
        // pending runnable, so a burst of calls yields one injection 500 ms after the last one.
        if (jsUrl.isNullOrBlank() || jsInjected) return
        injectTimer?.let { handler.removeCallbacks(it) }
        val timer = Runnable { injectLandingScript(view, jsUrl) }
        injectTimer = timer
        handler.postDelayed(timer, 500)
    }

    private fun showCloseButton(button: ImageView, delayMs: Int) {
        button.visibility = View.VISIBLE
        MNetLogger.d(TAG, "Close button visible after ${delayMs}ms")
    }

    /**
     * Injects the [url] script into the landing page once.
     */
    private fun injectLandingScript(view: WebView, url: String) {
        // Checked again when the runnable fires, because scheduling checks the flag only at the
        // time of the call.
        if (jsInjected) return
        jsInjected = true
        // Escape backslashes and single quotes in URL for safe JS string embedding
        val scriptUrl = url.replace("\\", "\\\\").replace("'", "\\'")
        MNetLogger.d(TAG, "Injecting landing page JS: $url into ${view.url}")
        // Appends a script element to the document head; the result is ignored because the
        // callback is null.
        view.evaluateJavascript(
            """
                (function() {
                    var s = document.createElement('script');
                    s.src = '$scriptUrl';
                    document.head.appendChild(s);
                })();
            """.trimIndent(),
            null,
        )
    }

    companion object {
        private const val TAG = "MNetBrowserActivity"

        internal var activeCount = 0
    }
}
