/*
 * Takes an MRAID creative from raw HTML to ready. The measurer prepares the HTML and the bridge's
 * WebView loads it under a timeout. Only after a successful load are capabilities, placement,
 * viewability, exposure rects, volume, orientation and location pushed to the JS bridge. stateRef
 * is set to Default, then the ready event fires, the WebView is shown and the displayed and
 * rendered callbacks run. A one-time load duration is reported through the holder. The visibility
 * and connection flows are then collected in the given scope to keep the bridge updated.
 */
package net.almenex.renderer.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.jvm.internal.Ref
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger
import org.json.JSONObject

/**
 * Loads the MRAID HTML with a timeout, then initialises the bridge state
 * and fires the MRAID ready event.
 */
internal class MraidReadyTask(
    private val measurer: HtmlAdMeasurer,
    private val rawHtml: String,
    private val controls: Map<String, Any>,
    private val bridge: MraidBridge,
    private val callbacks: CallbackForwarder,
    private val renderer: MraidAdRenderer,
    private val context: Context,
    private val env: RenderEnv,
    private val state: ViewVisibilityTracker,
    private val holder: CallbackHolder,
    private val scope: CoroutineScope,
    private val stateRef: Ref.ObjectRef<MraidState>,
) {
    suspend fun run() {
        val preparedHtml = measurer.prepareHtml(rawHtml)
        // The timeout comes from the render_timeout_ms control, as a number or a numeric string,
        // and otherwise from the player defaults. For example, a control of "2500.7" parses to
        // 2500.7 and becomes 2500 ms after toLong truncates.
        val timeout = when (val raw = controls["render_timeout_ms"]) {
            is Number -> raw.toDouble()
            is String -> DoubleParser.parseDoubleOrNull(raw)
            else -> null
        } ?: when (val raw = DefaultPlayerConfig.defaultsLazy.value["render_timeout_ms"]) {
            is Number -> raw.toDouble()
            is String -> DoubleParser.parseDoubleOrNull(raw)
            else -> null
        }
        // If neither source yields a number, the timeout passed on is 0.
        val renderTimeoutMs = timeout?.toLong() ?: 0L
        val result = TimeoutHelper.runWithTimeout(renderTimeoutMs) {
            MraidAdRenderer.loadHtmlOnMainSuspend(bridge, preparedHtml)
        }
        // On failure or timeout the task returns before any bridge setup, so no ready event fires
        // and neither flow is observed.
        when (result) {
            LoadResult.LOADED -> { /* proceed below */ }
            LoadResult.FAILED -> {
                MNetLogger.e("MraidAdRenderer", "MRAID HTML load failed")
                callbacks.onAdFailed(MNetAdError(MNetAdError.Code.WEBVIEW_ERROR, "MRAID load failed"))
                return
            }
            LoadResult.TIMED_OUT -> {
                val msg = "MRAID HTML load timed out after ${renderTimeoutMs}ms"
                MNetLogger.e("MraidAdRenderer", msg)
                bridge.webView.stopLoading()
                callbacks.onAdFailed(MNetAdError(MNetAdError.Code.RENDER_TIMEOUT, msg))
                return
            }
        }
        measurer.onAdLoaded(bridge.webView)

        // Either fine or coarse location permission counts as granted.
        val hasLocationPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        val supportsSms = MraidAdRenderer.canOpenUrl(context, "sms:")
        val supportsTel = MraidAdRenderer.canOpenUrl(context, "tel:")
        // The SMS and tel flags come from whether an app can open those URL schemes; the last
        // argument carries the location permission result.
        bridge.evaluateJs(
            "mraidbridge.setSupports($supportsSms,$supportsTel,false,false,true,$hasLocationPermission)"
        )
        val mraidPlacement = if (env.placement != AdFormat.BANNER) PlacementType.Interstitial else PlacementType.Inline
        bridge.evaluateJs("mraidbridge.setPlacementType(${JSONObject.quote(mraidPlacement.value)})")
        // Initial viewability is the current value of shownFlow; later changes arrive through the
        // collector started at the end.
        bridge.evaluateJs("mraidbridge.setIsViewable(${state.shownFlow.value})")

        val rects = state.connectionFlow.value
        bridge.updateRects(rects.rects)

        // Send audio volume state
        MraidAdRenderer.sendAudioVolume(context, bridge)

        sendAppOrientationAndLocation(context, bridge, hasLocationPermission)

        // Set stateRef before setState.
        stateRef.element = MraidState.Default
        bridge.setState(MraidState.Default)

        // This is sent after all the state setters, so the creative sees populated values when its
        // ready handler runs.
        bridge.evaluateJs("mraidbridge.notifyReadyEvent()")
        MNetLogger.i("TELEMETRY", "evtid=renvidevents&evttyp=2102&name=mraid_ready")

        bridge.webView.visibility = View.VISIBLE
        callbacks.onAdDisplayed()
        callbacks.onAdRendered()

        // An endTime set earlier is kept, and the pausedTime check means the listener fires at
        // most once. For a start of 1000 and an end of 1350 it gets 350; a negative difference is
        // clamped to 0.
        if (holder.endTime == null) holder.endTime = SystemClock.elapsedRealtime()
        val st = holder.startTime
        val et = holder.endTime
        if (holder.pausedTime == null && st != null && et != null) {
            val pausedAt = (et - st).coerceAtLeast(0L)
            holder.pausedTime = pausedAt
            holder.listener.invoke(pausedAt)
        }
        MNetLogger.i("MraidAdRenderer", "MRAID 3.0 ready")

        // Observe visibility changes -> bridge
        state.shownFlow
            .onEach { handleViewableChange(bridge, it) }
            .launchIn(scope)
        // Observe connection/visibility changes -> bridge and renderer
        state.connectionFlow
            .onEach(ExposureUpdater(bridge, renderer)::update)
            .launchIn(scope)
    }

    companion object {
        /** Tells the page the app's orientation and, with a location permission, the last known location. */
        fun sendAppOrientationAndLocation(context: Context, bridge: MraidBridge, hasLocationPermission: Boolean) {
            val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            bridge.evaluateJs("mraidbridge.setCurrentAppOrientation(${JSONObject.quote(if (isLandscape) "landscape" else "portrait")},false)")

            // Only the passive provider's last known fix is read, so no new location request is made.
            // A missing fix sends nothing, and any exception is logged and ignored.
            if (hasLocationPermission) {
                try {
                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    val lastKnown = locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    if (lastKnown != null) {
                        bridge.setLocation(lastKnown.latitude, lastKnown.longitude, lastKnown.accuracy, lastKnown.time)
                    }
                } catch (_: SecurityException) {
                    MNetLogger.d("MraidAdRenderer", "No location permission")
                } catch (e: Exception) {
                    MNetLogger.d("MraidAdRenderer", "Failed to get location: ${e.message}")
                }
            }
        }
    }
}
