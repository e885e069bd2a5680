/*
 * Sets up an MRAID ad in a WebView. It prepares and loads the markup on the main thread, reports
 * capabilities, placement, viewability, layout, volume, orientation and location to the
 * `mraidbridge` script, then fires the ready event. After that it shows the view and keeps pushing
 * tracker changes to the bridge. The call order matters: every property is sent before the ready
 * event, and the change collectors start only after the ad is displayed.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.view.View
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger
import org.json.JSONObject

/**
 * MRAID ad initialization sequence.
 *
 * Prepares and loads the ad HTML, configures the `mraidbridge` properties,
 * fires the ready event and then forwards viewability and layout changes
 * from the tracker to the bridge.
 */
class MraidAdSetup(
    private val htmlMeasurer: HtmlOmsdkAdMeasurer,
    private val adMarkup: String,
    private val mraidBridge: MraidBridge,
    private val callback: TrackingAdCallbacks,
    private val adRenderer: MraidAdRenderer,
    private val appContext: Context,
    private val renderEnv: RenderEnv,
    private val tracker: LayoutChangeTracker,
    private val renderScope: CoroutineScope,
    private val viewStateRef: Ref.ObjectRef<MraidState>,
) {
    /**
     * If the HTML fails to load, the method returns early. After success it launches two
     * collectors in renderScope, and their Jobs are not kept. They outlive this call and stop only
     * when renderScope is cancelled.
     */
    suspend fun run() {
        // Prepare the ad markup
        val html = htmlMeasurer.prepareHtml(adMarkup)

        // Load HTML into WebView
        val success = withContext(Dispatchers.Main, MraidHtmlLoader(mraidBridge.webView, html))

        // On failure no bridge script runs, no ready event fires, the view is not made visible and
        // no collectors start, so the caller sees only onAdFailed.
        if (!success) {
            MNetLogger.e("MraidAdRenderer", "MRAID HTML load failed")
            callback.onAdFailed(MNetAdError(MNetAdError.Code.WEBVIEW_ERROR, "MRAID load failed"))
            return
        }

        // Post-load hook
        htmlMeasurer.onAdLoaded(mraidBridge.webViewRef)

        // Either a fine or a coarse grant counts. The result feeds the last setSupports argument
        // and gates the location lookup below.
        val hasLocation = ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        // These Booleans are interpolated into the script as the literals true or false.
        val smsSupported = MraidAdRenderer.canResolveUrl(adRenderer, appContext, "sms:")
        val telSupported = MraidAdRenderer.canResolveUrl(adRenderer, appContext, "tel:")

        // Report supported features
        mraidBridge.evaluateScript("mraidbridge.setSupports($smsSupported,$telSupported,false,false,true,$hasLocation)")

        // Report placement type
        val placementTypeVal = if (renderEnv.placement == AdFormat.INTERSTITIAL) PlacementType.Interstitial else PlacementType.Inline
        // JSONObject.quote turns the value into a double-quoted, escaped string, so it arrives as
        // a valid JavaScript string literal.
        mraidBridge.evaluateScript("mraidbridge.setPlacementType(${JSONObject.quote(placementTypeVal.value)})")

        // Report current viewability
        val isViewable = tracker.visibility.value
        // This sends only a snapshot of the current value. Later changes reach the bridge through
        // the collector started at the end.
        mraidBridge.evaluateScript("mraidbridge.setIsViewable($isViewable)")

        // Send current layout state
        val vs = tracker.layoutStateFlow.value
        // The payload is evaluated as a complete script, unchanged.
        mraidBridge.evaluateScript(vs.payload)

        MraidAdRenderer.sendVolume(adRenderer, appContext, mraidBridge)

        // Set orientation
        val orientation = if (appContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        // Any configuration other than landscape, including an undefined one, is reported as
        // "portrait".
        mraidBridge.evaluateScript("mraidbridge.setCurrentAppOrientation(${JSONObject.quote(orientation)},false)")

        // Get location if permission granted
        if (hasLocation) {
            // Permission can change between the check above and this call. Every failure here is
            // only logged, and setup continues without a location.
            try {
                val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                // The passive provider gives the last cached fix without requesting a new one. If
                // none exists, nothing is sent.
                val lastLocation = locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                if (lastLocation != null) {
                    mraidBridge.sendLocation(
                        lastLocation.latitude,
                        lastLocation.longitude,
                        lastLocation.accuracy,
                        lastLocation.time,
                    )
                }
            } catch (e: SecurityException) {
                MNetLogger.d("MraidAdRenderer", "No location permission")
            } catch (e: Exception) {
                MNetLogger.d("MraidAdRenderer", "Failed to get location: ${e.message}")
            }
        }

        // Fire ready
        val s = MraidState.Default
        // The shared reference and the bridge both hold Default before notifyReadyEvent, so the ad
        // script reads a consistent state when it reacts.
        viewStateRef.element = s
        mraidBridge.setState(s)
        mraidBridge.evaluateScript("mraidbridge.notifyReadyEvent()")
        MNetLogger.i("TELEMETRY", "evtid=renvidevents&evttyp=2102&name=mraid_ready")

        // Show the WebView
        (mraidBridge.webViewRef as View).visibility = View.VISIBLE

        // Notify that the ad is displayed once MRAID is ready
        callback.onAdDisplayed()

        MNetLogger.i("MraidAdRenderer", "MRAID 3.0 ready")

        // Forward visibility changes from the tracker to the bridge
        tracker.visibility.onEach(MraidViewableCollector(mraidBridge)).launchIn(renderScope)

        // Listen to layout changes
        tracker.layoutStateFlow.onEach(ExposureReporter(mraidBridge, adRenderer)).launchIn(renderScope)
    }
}
