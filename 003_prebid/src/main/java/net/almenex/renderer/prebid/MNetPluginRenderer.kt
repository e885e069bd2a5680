/*
 * Connects the renderer to Prebid Mobile. Either initialize overload registers this object with
 * Prebid's plugin registry and then starts MNetSDK. Prebid asks isSupportRenderingFor before each
 * render. For banners it then calls createBannerAdView, which reads the winning bid. On empty
 * markup that method reports a failure; otherwise it builds a RenderRequest and hands it to
 * MNetRenderer with a PrebidAdCallbacks adapter. Event listeners sit in a map keyed by the ad unit
 * fingerprint, and firePluginEvent is the lookup both this class and the adapter use to deliver
 * events for that ad unit.
 */
package net.almenex.renderer.prebid

import android.content.Context
import android.view.View
import net.almenex.adsdk.prebid.mobile.api.exceptions.AdException
import net.almenex.adsdk.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface
import net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer.PluginEventListener
import net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRegister
import net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRenderer
import net.almenex.adsdk.prebid.mobile.configuration.AdUnitConfiguration
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse
import net.almenex.adsdk.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener
import net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners.DisplayVideoListener
import net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners.DisplayViewListener
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetInitConfiguration
import net.almenex.renderer.MNetInitializationResult
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.adapter.ServerLoggingParser
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.prebid.internal.BidResponseLogs
import net.almenex.renderer.prebid.internal.InitListenerDelegate
import net.almenex.renderer.prebid.internal.PodInterstitialController
import net.almenex.renderer.prebid.internal.PrebidAdCallbacks
import net.almenex.renderer.prebid.internal.WinningSeatFinder
import org.json.JSONObject

/**
 * Prebid Mobile plugin renderer.
 *
 * Registers itself with Prebid on [initialize] and renders banner and interstitial
 * bid responses.
 *
 * Safe degradation: if the kill-switch is ON or the SDK is not ready yet, the plugin
 * declines to render and Prebid's default renderer takes over.
 *
 * @param context  host Context; its application context is used for SDK initialization.
 * @param cid      id passed to the SDK configuration.
 * @param otaBaseUrl optional OTA base URL
 */
class MNetPluginRenderer(
    private val context: Context,
    private val cid: String,
    private val otaBaseUrl: String? = null
) : PrebidMobilePluginRenderer {

    /**
     * Both initialize overloads pass this application context to MNetSDK; the constructor's
     * context is not used anywhere else.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Keyed by listenerKey, which createBannerAdView takes from adUnitConfiguration.fingerprint.
     * Registering again under the same key replaces the earlier listener.
     */
    private val eventListeners: MutableMap<String, PluginEventListener> = mutableMapOf()

    /**
     * Registers with Prebid and initializes [MNetSDK]. [listener] is notified of the
     * result and may be `null`. Kotlin callers can prefer the `suspend` overload [initialize].
     */
    fun initialize(listener: MNetInitListener? = null) {
        // Registration comes before SDK init, so Prebid can query this plugin at once;
        // isSupportRenderingFor answers false until MNetSDK reports ready.
        PrebidMobilePluginRegister.getInstance().registerPlugin(this)
        MNetLogger.i(TAG, "Registered with Prebid (cid=$cid)")

        val sdkConfig = MNetInitConfiguration.builder(cid)
            .setOtaBaseUrl(otaBaseUrl)
            .build()
        // The outcome reaches the caller only through InitListenerDelegate, which wraps the
        // listener even when it is null.
        MNetSDK.initialize(appContext, sdkConfig, InitListenerDelegate(listener))
    }

    /**
     * Suspending variant of [initialize]: registers with Prebid, initializes [MNetSDK]
     * and returns its outcome.
     */
    suspend fun initialize(): MNetInitializationResult {
        PrebidMobilePluginRegister.getInstance().registerPlugin(this)
        MNetLogger.i(TAG, "Registered with Prebid (cid=$cid)")

        val sdkConfig = MNetInitConfiguration.builder(cid)
            .setOtaBaseUrl(otaBaseUrl)
            .build()
        // Suspends until MNetSDK.initialize yields its outcome, which is returned unchanged.
        return MNetSDK.initialize(appContext, sdkConfig)
    }

    // ===== PrebidMobilePluginRenderer implementation =====

    override fun getName(): String = "MediaNetRenderer"
    override fun getVersion(): String = "1.0.0"
    override fun getData(): JSONObject? = null

    /**
     * The kill switch is checked before readiness. A false result from either check hands
     * rendering to Prebid's default renderer. The configuration is never inspected, so every ad
     * unit gets the same answer.
     */
    override fun isSupportRenderingFor(adUnitConfiguration: AdUnitConfiguration): Boolean {
        if (MNetSDK.isKilled) {
            MNetLogger.i(TAG, "Kill switch is ON - declining to render")
            return false
        }
        if (!MNetSDK.isReady) {
            MNetLogger.i(
                TAG,
                "SDK not ready (OTA pending or failed) - declining to render, Prebid will use default renderer"
            )
            return false
        }
        return true
    }

    override fun registerEventListener(pluginEventListener: PluginEventListener, listenerKey: String) {
        eventListeners[listenerKey] = pluginEventListener
    }

    override fun unregisterEventListener(listenerKey: String) {
        // Removing a key that was never registered leaves the map unchanged, but releaseAd is
        // still called for that key.
        eventListeners.remove(listenerKey)
        MNetRenderer.releaseAd(listenerKey)
    }

    override fun createBannerAdView(
        context: Context,
        displayViewListener: DisplayViewListener,
        displayVideoListener: DisplayVideoListener?,
        adUnitConfiguration: AdUnitConfiguration,
        bidResponse: BidResponse
    ): View {
        // winningBid may be null, so every field read below goes through a safe call, and the size
        // falls back to 320x50.
        val bid = bidResponse.winningBid
        val adm: String? = bid?.adm
        // The seat and PBS request id are gathered before the adm check so that the failure report
        // can carry them too.
        val winningSeat = WinningSeatFinder.findWinningSeat(bidResponse)
        val pbsRequestId = BidResponseLogs.getPbsRequestId(bidResponse)

        // Null, empty or whitespace-only markup is reported as a load failure and sent to Prebid's
        // onAdFailed. A blank View is returned because the method must still return a non-null
        // View.
        if (adm.isNullOrBlank()) {
            MNetRenderer.reportAdLoadFailure(
                crid = bid?.crid,
                bdp = bid?.price,
                width = bid?.width ?: 320,
                height = bid?.height ?: 50,
                bidderId = winningSeat,
                errmsg = "adm is null or empty",
                reqTid = pbsRequestId
            )
            MNetLogger.e(TAG, "Empty adm in bid response — fired renderror")
            displayViewListener.onAdFailed(AdException("Server error", "adm is null or empty"))
            return View(context)
        }

        // The choice is a case-insensitive search for "<VAST" anywhere in the markup. For example,
        // markup beginning "<vast version=..." gives "video", and plain HTML gives "banner". This
        // format then tags every event for this ad.
        val format = if (adm.contains("<VAST", ignoreCase = true)) "video" else "banner"
        // A null configId becomes an empty string for events only; RenderRequest below receives
        // the raw configId, which may be null.
        val adUnitCode = adUnitConfiguration.configId ?: ""
        val listenerKey = adUnitConfiguration.fingerprint

        // bidWon fires before rendering starts, so the listener gets it even if rendering later
        // fails.
        firePluginEvent(listenerKey, MNetAdEvent("bidWon", format = format, adUnitCode = adUnitCode))

        // View, click and impression-pixel URLs come from the bid's raw JSON, not from the markup.
        val parsedLogging = ServerLoggingParser.parse(bid?.jsonString)
        // Each dimension defaults on its own: a bid with width 300 and no height gives 300x50.
        val size = Pair(bid?.width ?: 320, bid?.height ?: 50)

        // The View comes straight from MNetRenderer; later lifecycle callbacks reach Prebid's
        // listener only through the adapter built below.
        return MNetRenderer.renderBanner(
            context,
            RenderRequest(
                adm = adm,
                size = size,
                crid = bid?.crid,
                bdp = bid?.price,
                bidderId = winningSeat,
                configId = adUnitConfiguration.configId,
                reqTid = pbsRequestId,
                burl = bid?.burl,
                key = listenerKey,
                viewLoggingUrls = parsedLogging.viewUrls,
                clickLoggingUrls = parsedLogging.clickUrls,
                impPixelUrl = parsedLogging.impPixelUrl
            ),
            prebidCallbacksAdapter(displayViewListener, listenerKey, format, adUnitCode)
        )
    }

    override fun createInterstitialController(
        context: Context,
        interstitialControllerListener: InterstitialControllerListener,
        adUnitConfiguration: AdUnitConfiguration,
        bidResponse: BidResponse
    ): PrebidMobileInterstitialControllerInterface {
        // The controller is built from the context and listener alone; the ad unit configuration
        // and bid response are not passed to it.
        return PodInterstitialController(context, interstitialControllerListener)
    }

    /**
     * A missing key, or a listener that is not an MNetPluginEventListener, makes this call do
     * nothing.
     */
    fun firePluginEvent(listenerKey: String, event: MNetAdEvent) {
        (eventListeners[listenerKey] as? MNetPluginEventListener)?.onEvent(event)
    }

    private fun prebidCallbacksAdapter(
        display: DisplayViewListener,
        listenerKey: String,
        format: String,
        adUnitCode: String
    ): MNetAdCallbacks {
        // The adapter captures the key, format and ad unit code, so its events carry the same
        // values as the bidWon event.
        return PrebidAdCallbacks(this, listenerKey, format, adUnitCode, display)
    }

    companion object {
        /**
         * Used only as the log tag; it differs from the name returned by getName.
         */
        private const val TAG: String = "MNetRenderer"
    }
}
