package unnamed

import android.content.Context
import android.view.View
import android.webkit.WebView
import com.iab.omid.library.medianet.adsession.AdEvents
import com.iab.omid.library.medianet.adsession.AdSession
import com.iab.omid.library.medianet.adsession.AdSessionConfiguration
import com.iab.omid.library.medianet.adsession.AdSessionContext
import com.iab.omid.library.medianet.adsession.CreativeType
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.medianet.adsession.ImpressionType
import com.iab.omid.library.medianet.adsession.Owner
import com.iab.omid.library.medianet.adsession.Partner
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.logging.MNetLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * OMSDK lifecycle helper for HTML creatives rendered inside a WebView.
 *
 * Behaviour summary:
 *   - [prepareHtml] is a no-op (returns input) when [OmidScripts.loaded] is
 *     false.
 *   - [onAdLoaded] is idempotent (AtomicBoolean guard). Creates the AdSession,
 *     registers the WebView as an OMID view, calls `session.start()` +
 *     `adEvents.loaded()`. Any `addFriendlyObstruction` calls that arrived
 *     before this were buffered and are drained here.
 *   - [onImpression] fires `adEvents.impressionOccurred()` exactly once
 *     (AtomicBoolean guard). If [onAdLoaded] hasn't created the session yet,
 *     the call is a no-op and the impression is lost.
 *   - [finish] releases the session.
 */
internal class HtmlOmsdkAdMeasurer(private val context: Context) {

    /**
     * Claimed before the session is built and never reset, so onAdLoaded runs its body at most
     * once per instance, even after a failure or finish().
     */
    private val loadedFired = AtomicBoolean(false)
    private val impressionFired = AtomicBoolean(false)

    private var adSession: AdSession? = null
    private var adEvents: AdEvents? = null

    /** Pending friendly-obstruction registrations that arrived before adSession was ready. */
    private val pendingObstructions =
        ArrayList<PendingObstruction>()

    /**
     * Prepends the OMSDK script and the verification client script to the raw
     * HTML. Returns the unmodified [html] when OMID isn't loaded or the scripts
     * cannot be prepared.
     */
    fun prepareHtml(html: String): String {
        if (!OmidScripts.loaded) {
            MNetLogger.i(TAG, "prepareHtml: OMID not active, returning raw HTML (${html.length} chars)")
            return html
        }
        // Both scripts must load or the raw HTML is returned; a half-prepared page is never
        // produced.
        return try {
            val omsdk = OmidScripts.loadOmsdkScript(context)
            val omidClient = OmidScripts.loadOmidClientScript(context)
            // Order is OMSDK script, then the verification client, then the creative, so both
            // scripts run before any creative markup.
            val prepared = buildString {
                append("<script>")
                append(omsdk)
                append("</script>")
                append("<script>")
                append(omidClient)
                append("</script>")
                append(html)
            }
            MNetLogger.i(
                TAG,
                "prepareHtml: prepended omsdk-v1.js (${omsdk.length}) + verification-client " +
                    "(${omidClient.length}); final ${prepared.length} chars"
            )
            prepared
        } catch (e: Throwable) {
            LogUtils.logError(e, StringBuilder("prepareHtml failed, returning raw: "), MNetLogger, TAG)
            // Wrapped so a throwing report callback cannot stop the raw HTML from being returned.
            runCatching {
                ErrorLogHooks.reportCallback?.invoke(e, "HtmlOMSDKAdMeasurer.prepareHtml")
            }
            html
        }
    }

    /**
     * Idempotent.
     *
     * Creates the AdSession, registers the WebView, calls `session.start()`
     * and `adEvents.loaded()`.
     *
     * Exceptions are logged and swallowed; on failure, [adSession] stays null
     * so subsequent [onImpression] / [finish] calls are no-ops.
     */
    fun onAdLoaded(webView: WebView) {
        // Checked before the compareAndSet so a call while OMID is inactive does not use up the
        // single load slot.
        if (!OmidScripts.loaded) {
            MNetLogger.i(TAG, "onAdLoaded skipped: OMID not active")
            return
        }
        if (!loadedFired.compareAndSet(false, true)) {
            MNetLogger.i(TAG, "onAdLoaded skipped: already fired")
            return
        }
        try {
            val partner = Partner.createPartner("Medianet", MNetSDK.VERSION)
            // This local shadows the constructor's Context for the rest of the try block.
            val context = AdSessionContext.createHtmlAdSessionContext(partner, webView, null, null)
            val config = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY,
                ImpressionType.VIEWABLE,
                Owner.NATIVE,
                Owner.NONE,
                false,
            )
            val session = AdSession.createAdSession(config, context)
            session.registerAdView(webView)
            // Published before start() so the catch can null it out if start() or the drain
            // throws.
            adSession = session
            adEvents = AdEvents.createAdEvents(session)
            session.start()

            // Drain any obstructions that arrived before we built the session.
            val drained = pendingObstructions.size
            var drainedOk = 0
            // Each buffered obstruction is tried on its own, so one failure does not block the
            // rest.
            for (pending in pendingObstructions) {
                try {
                    session.addFriendlyObstruction(pending.view, pending.purpose, pending.reason)
                    drainedOk++
                } catch (e: Throwable) {
                    MNetLogger.e(TAG, "buffered addFriendlyObstruction(${pending.reason}) failed: ${e.message}")
                    runCatching {
                        ErrorLogHooks.reportCallback?.invoke(
                            e, "HtmlOMSDKAdMeasurer.bufferedAddFriendlyObstruction"
                        )
                    }
                }
            }
            // Cleared whether or not each entry succeeded; failed entries are not retried.
            pendingObstructions.clear()

            // Fired after start() and after the drain, so obstructions are registered before
            // loaded() reaches OMSDK.
            adEvents?.loaded()
            MNetLogger.i(
                TAG,
                "AdSession started + loaded(); applied $drainedOk/$drained buffered friendly obstruction(s)"
            )
        } catch (e: Throwable) {
            LogUtils.logError(e, StringBuilder("onAdLoaded failed: "), MNetLogger, TAG)
            runCatching {
                ErrorLogHooks.reportCallback?.invoke(e, "HtmlOMSDKAdMeasurer.onAdLoaded")
            }
            // Both are reset together, so onImpression sees null events and does not fire.
            adSession = null
            adEvents = null
        }
    }

    /**
     * Forwards to the underlying OMSDK `AdSession`, or buffers the call if
     * [onAdLoaded] hasn't created the session yet.
     *
     * @param view the view OMSDK should treat as a friendly obstruction.
     * @param purpose one of [FriendlyObstructionPurpose].
     * @param reason short description passed to OMSDK and used in logs.
     */
    fun addFriendlyObstruction(
        view: View,
        purpose: FriendlyObstructionPurpose,
        reason: String?,
    ) {
        // Read once into a local so the null check and the call use the same reference.
        val session = adSession
        if (session == null) {
            pendingObstructions.add(
                PendingObstruction(view, purpose, reason)
            )
            MNetLogger.i(
                TAG,
                "addFriendlyObstruction($reason, $purpose): buffered (session not ready), " +
                    "pending=${pendingObstructions.size}"
            )
            return
        }
        try {
            session.addFriendlyObstruction(view, purpose, reason)
            MNetLogger.i(TAG, "addFriendlyObstruction($reason, $purpose): registered immediately")
        } catch (e: Throwable) {
            LogUtils.logError(e, StringBuilder("addFriendlyObstruction failed: "), MNetLogger, TAG)
            runCatching {
                ErrorLogHooks.reportCallback?.invoke(e, "HtmlOMSDKAdMeasurer.addFriendlyObstruction")
            }
        }
    }

    /**
     * Fires `adEvents.impressionOccurred()` exactly once (AtomicBoolean
     * guard). If the AdSession hasn't been created, logs and no-ops, because
     * there is nothing to register the impression against.
     */
    fun onImpression() {
        // The slot is taken before adEvents is checked, so only the first call can ever fire.
        if (!impressionFired.compareAndSet(false, true)) {
            MNetLogger.i(TAG, "onImpression skipped: already fired")
            return
        }
        val events = adEvents
        if (events == null) {
            // The impressionFired slot stays consumed, so a later call does not fire.
            MNetLogger.i(TAG, "onImpression skipped: AdSession not initialized")
            return
        }
        try {
            events.impressionOccurred()
            MNetLogger.i(TAG, "impressionOccurred fired (OMID)")
        } catch (e: Throwable) {
            LogUtils.logError(e, StringBuilder("impressionOccurred failed: "), MNetLogger, TAG)
            runCatching {
                ErrorLogHooks.reportCallback?.invoke(e, "HtmlOMSDKAdMeasurer.onImpression")
            }
        }
    }

    /**
     * Releases the AdSession. After this returns, [adSession] + [adEvents] are
     * nulled and [pendingObstructions] is cleared.
     */
    fun finish() {
        // Captured so the final log line reflects whether a session existed before it was cleared.
        val session = adSession
        if (session != null) {
            try {
                session.finish()
            } catch (e: Throwable) {
                LogUtils.logError(e, StringBuilder("session.finish failed: "), MNetLogger, TAG)
                runCatching {
                    ErrorLogHooks.reportCallback?.invoke(e, "HtmlOMSDKAdMeasurer.finish")
                }
            }
        }
        // Cleared even when session.finish() threw.
        adSession = null
        adEvents = null
        // Buffered obstructions are dropped; since loadedFired stays set, a later onAdLoaded will
        // not apply them.
        pendingObstructions.clear()
        if (session != null) MNetLogger.i(TAG, "session.finish() called, AdSession released")
    }

    internal companion object {
        private const val TAG = "HtmlOMSDK"
    }
}
