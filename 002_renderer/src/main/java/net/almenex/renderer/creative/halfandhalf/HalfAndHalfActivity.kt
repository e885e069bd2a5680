/*
 * Shows an ad's host view in a video area next to a sliding panel that holds a landing-page
 * WebView. onCreate takes a pending session from ActivityRegistry by the intent's id. It moves the
 * ad view out of its parent, leaving an invisible placeholder at the same index with the same
 * params, then registers itself, builds the layout and fires primaryAction. onDestroy undoes this in
 * order: it drops its own registry entry, puts the ad view back in the placeholder's slot, fires
 * handoffEnd and tertiaryAction, and tears down the panel's WebView. The detached and released flags keep
 * the restore from running twice.
 */
package net.almenex.renderer.creative.halfandhalf

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.activity.ComponentActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.lang.ref.WeakReference

import net.almenex.renderer.internal.ActivityRegistry
import net.almenex.renderer.internal.CloseButtons
import net.almenex.renderer.internal.EdgeToEdgeUtils
import net.almenex.renderer.internal.HalfAndHalfBackCallback
import net.almenex.renderer.internal.HalfAndHalfPanel
import net.almenex.renderer.internal.PanelState
import net.almenex.renderer.internal.HalfAndHalfSession
import net.almenex.renderer.internal.SlidingPanelLayout
import net.almenex.renderer.logging.MNetLogger

public class HalfAndHalfActivity : ComponentActivity() {

    /**
     * Set together with session only after every check in onCreate passes, so onDestroy cleans up
     * only when setup got that far.
     */
    private var sessionId: String? = null
    internal var session: HalfAndHalfSession? = null
    @JvmField var container: SlidingPanelLayout? = null
    @JvmField var adPanel: HalfAndHalfPanel? = null
    private var closeButton: ImageView? = null
    /**
     * Guards the restore in onDestroy, so the host view and the ad view are moved at most once.
     */
    internal var detached = false
    /**
     * Marks that the first onResume has happened; every later resume counts as a return.
     */
    private var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retrieve session from registry
        val id = intent.getStringExtra("net.almenex.renderer.HALF_AND_HALF_ID")
        val retrieved = id?.let {
            // Removing under the registry's lock lets one id hand its session to at most one
            // activity; a second launch with the same id finds nothing and finishes.
            synchronized(ActivityRegistry.INSTANCE) {
                ActivityRegistry.pendingActivities.remove(it)
            }
        }

        // Finishing here leaves sessionId and session null, so onDestroy skips both registry
        // cleanup and the session callbacks.
        if (retrieved == null || id == null) {
            MNetLogger.e(TAG, "No session for id=$id, finishing")
            finish()
            return
        }

        // Detach ad view from its parent, leaving a placeholder in its place
        val adContainer = retrieved.viewContainer
        // A released container, or a view with no ViewGroup parent, cannot be swapped for a
        // placeholder.
        val adParent = if (adContainer.released) null else adContainer.view.parent as? ViewGroup
        if (adParent == null) {
            MNetLogger.e(TAG, "Ad view could not be detached, finishing")
            // Fires the same handoffEnd-then-tertiaryAction pair that onDestroy would, because session stays
            // null and onDestroy will skip them.
            retrieved.handoffEnd()
            retrieved.tertiaryAction()
            finish()
            return
        }

        // The parent is held weakly; if it has been collected by teardown time, the restore is
        // skipped.
        adContainer.originalParentRef = WeakReference(adParent)
        adContainer.originalLayoutParams = adContainer.view.layoutParams
        // The same layout params, kept INVISIBLE, hold the ad's space, so the surrounding layout
        // does not shift.
        val placeholder = View(adContainer.view.context).apply {
            layoutParams = adContainer.originalLayoutParams
            visibility = View.INVISIBLE
        }
        adContainer.placeholder = placeholder
        // The index is read before removal, so an ad at index 2 leaves the placeholder at index 2.
        val adIndex = adParent.indexOfChild(adContainer.view)
        adParent.removeView(adContainer.view)
        adParent.addView(placeholder, adIndex)

        // Save identity for symmetric registry cleanup
        sessionId = id
        session = retrieved

        // Register after all validation gates pass
        ActivityRegistry.INSTANCE.register(id, this)

        // Enable edge-to-edge
        EdgeToEdgeUtils.enableEdgeToEdge(window)
        // Black behind the status bar, set after edge-to-edge is enabled.
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.BLACK

        // Build layout and set content
        val root = buildContent(retrieved)
        setContentView(root)
        // Attached after setContentView so the listener acts on the root that is now shown.
        setupInsetPadding(root)

        // Back press handling
        onBackPressedDispatcher.addCallback(this, HalfAndHalfBackCallback(this))

        retrieved.primaryAction()
        MNetLogger.i(TAG, "Half-and-half opened — landing ${retrieved.primaryText}")
    }

    override fun onResume() {
        super.onResume()
        // The first onResume follows onCreate and only sets the flag; any later one, such as
        // coming back from another app, invokes hostResumed.
        if (resumed) {
            // Resumed again after an earlier resume
            session?.hostResumed?.invoke()
        }
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        // hostPaused runs on every pause, including the one before destruction.
        session?.hostPaused?.invoke()
    }

    override fun onDestroy() {
        val sess = session
        val sid = sessionId

        // --- 1. Symmetric registry cleanup (guarded: only remove own entry) ---
        if (sid != null) {
            synchronized(ActivityRegistry.INSTANCE) {
                // Removes the entry only while it still points to this activity, so a newer
                // activity under the same id keeps its entry.
                val current = ActivityRegistry.activities[sid]?.get()
                if (current === this) {
                    ActivityRegistry.activities.remove(sid)
                }
            }
        }

        if (sess != null) {
            // --- 2. Ordered teardown ---
            // 2a. Remove the host view from its parent
            if (!detached) {
                detached = true
                (sess.view.parent as? ViewGroup)?.removeView(sess.view)

                // 2b. Restore ad view to original parent, then release
                val ac = sess.viewContainer
                // released is set before any view work, so a later pass sees the container as
                // spent.
                if (!ac.released) {
                    ac.released = true
                    val parent = ac.originalParentRef?.get()
                    val placeholder = ac.placeholder
                    ac.placeholder = null
                    ac.originalParentRef = null

                    // Remove ad view from current parent
                    (ac.view.parent as? ViewGroup)?.removeView(ac.view)

                    // Restore if parent is still alive
                    if (parent != null && placeholder != null) {
                        // The index is -1 when the placeholder is no longer a child; the ad view
                        // is then left detached.
                        val index = parent.indexOfChild(placeholder)
                        if (index >= 0) {
                            // The placeholder is removed first and the ad view takes its index
                            // with the saved params; addView throws if the view still has a
                            // parent, hence the removal above.
                            parent.removeViewAt(index)
                            parent.addView(ac.view, index, ac.originalLayoutParams)
                        }
                    }
                }
            }

            // 2c. Fire departure callbacks
            sess.handoffEnd()
            // handoffEnd always comes before tertiaryAction when a session ends, in this path and in
            // onCreate's early exit.
            sess.tertiaryAction()
        }

        // --- 3. WebView safe teardown ---
        adPanel?.let { panel ->
            if (!panel.closed) {
                // closed is set first so this runs once; the pending injection is cancelled before
                // the WebView is stopped, blanked, stripped of its clients and destroyed.
                panel.closed = true
                panel.pendingInjection?.let { panel.mainHandler.removeCallbacks(it) }
                panel.pendingInjection = null
                panel.webView.stopLoading()
                (panel.webView.parent as? ViewGroup)?.removeView(panel.webView)
                panel.webView.loadUrl("about:blank")
                panel.webView.webViewClient = WebViewClient()
                panel.webView.webChromeClient = WebChromeClient()
                panel.webView.destroy()
            }
        }
        adPanel = null
        closeButton = null
        container = null
        session = null
        sessionId = null

        // Called last, after every reference held here has been cleared.
        super.onDestroy()
    }

    private fun buildContent(sess: HalfAndHalfSession): SlidingPanelLayout {
        // The layout's EXPANDED state maps to panelExpanded and HALF to panelCollapsed; its size comes from the
        // session.
        val sp = SlidingPanelLayout(this, sess.width, sess.height) { action ->
            when (action) {
                PanelState.EXPANDED -> sess.panelExpanded()
                PanelState.HALF -> sess.panelCollapsed()
            }
        }
        container = sp

        // Attach the host view to the video host
        (sess.view.parent as? ViewGroup)?.removeView(sess.view)
        // New params make the host view fill the video host, whatever size it had before.
        sess.view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        sp.videoHost.addView(sess.view)

        // Create ad panel WebView
        val panel = HalfAndHalfPanel(this, sess.secondaryText) {
            MNetLogger.e(TAG, "Landing page failed to load, dismissing")
            sess.secondaryAction()
            finish()
        }
        adPanel = panel
        sp.panel.addView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Attach the panel's handle bar to the sliding layout
        sp.attachTouchListener(panel.handleBar)

        // Load destination URL into panel
        panel.webView.loadUrl(sess.primaryText)

        // Close button
        val btn = createCloseButton()
        // Kept so the insets listener can move the button; it is set before setupInsetPadding
        // runs.
        closeButton = btn
        sp.chrome.addView(btn)

        // Hand the close button to the session
        sess.resultHandler(btn)

        return sp
    }

    private fun createCloseButton(): ImageView {
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics
        ).toInt()
        // The params are replaced with wrap-content at top-start; the margins come later from the
        // insets listener.
        return CloseButtons.createCloseButton(this, sizePx) { finish() }.apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
            }
        }
    }

    private fun setupInsetPadding(splitPanel: SlidingPanelLayout) {
        val marginPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics
        ).toInt()

        // Each side takes the larger of the bar and cutout insets, with bars read even while
        // hidden; a 24 px status bar under an 80 px cutout gives a top of 80.
        ViewCompat.setOnApplyWindowInsetsListener(splitPanel) { _, windowInsets ->
            val sb = windowInsets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars()
            )
            val cutout = windowInsets.getInsets(
                WindowInsetsCompat.Type.displayCutout()
            )
            val safe = Insets.of(
                maxOf(sb.left, cutout.left),
                maxOf(sb.top, cutout.top),
                maxOf(sb.right, cutout.right),
                maxOf(sb.bottom, cutout.bottom)
            )
            val l = safe.left; val t = safe.top; val r = safe.right; val b = safe.bottom

            // Only requestLayout() if insets actually changed
            if (splitPanel.leftPadding != l || splitPanel.topInset != t
                || splitPanel.rightPadding != r || splitPanel.bottomInset != b
            ) {
                // Padding and layout change only when an inset differs, so repeated identical
                // insets cause no extra layout passes.
                splitPanel.leftPadding = l
                splitPanel.topInset = t
                splitPanel.rightPadding = r
                splitPanel.bottomInset = b
                splitPanel.setPadding(l, t, r, b)
                splitPanel.requestLayout()
            }

            // Reposition close button with safe area offset
            closeButton?.let { btn ->
                val lp = btn.layoutParams as FrameLayout.LayoutParams
                // The margin is the safe inset plus 16 dp: with a top inset of 80 px and 16 dp =
                // 44 px at density 2.75, topMargin becomes 124 px.
                lp.topMargin = t + marginPx
                lp.marginStart = l + marginPx
                // Reassigning the params makes the button pick up the new margins.
                btn.layoutParams = lp
            }

            // Returned unconsumed, so child views still receive the insets.
            windowInsets
        }
        ViewCompat.requestApplyInsets(splitPanel)
    }

    companion object {
        private const val TAG = "HalfAndHalfActivity"

        private var activeCount = 0
    }
}
