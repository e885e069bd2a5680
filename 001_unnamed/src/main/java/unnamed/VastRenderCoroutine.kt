/*
 * Runs the renderer's loadVast with the stored arguments. If that throws, it logs the error,
 * reports an event, calls the hook, sends an UNKNOWN onAdFailed and releases the completion
 * handler, in that order. Throwables that are not Exceptions are not caught here.
 */
package unnamed

import android.content.Context
import java.util.LinkedHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger

/**
 * Coroutine body that runs the VAST rendering pipeline and reports
 * unexpected errors to the ad callback.
 */
internal class VastRenderCoroutine(
    private val renderer: VastAdRenderer,
    private val context: Context,
    private val adTagUrl: String,
    private val width: Int,
    private val height: Int,
    private val trackingParams: LinkedHashMap<String, Any>,
    private val adListener: BrowserConfig,
    private val callback: TrackingAdCallbacks,
    private val vastXml: String?,
    private val onCancel: (() -> Unit)?,
    private val completionHandler: VastMediaContainer,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke() {
        // Any Exception from loadVast other than cancellation is turned into one UNKNOWN onAdFailed, so the callback still
        // hears about the failure.
        try {
            renderer.loadVast(
                context = context,
                adTagUrl = adTagUrl,
                width = width,
                height = height,
                trackingParams = trackingParams,
                adListener = adListener,
                callback = callback,
                vastXml = vastXml,
                onCancel = onCancel,
                completionHandler = completionHandler,
                scope = scope,
            )
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so it must be rethrown before the
            // general catch. Otherwise a cancelled render would be reported as an ad failure and
            // the coroutine would not stop.
            throw e
        } catch (e: Exception) {
            MNetLogger.e("VastAdRenderer", "VAST unexpected error: ${e.message}")
            renderer.reportEvent(10000)
            // runCatching keeps a throwing error hook from blocking onAdFailed and the release
            // below.
            runCatching { SdkErrorHook.handler?.invoke(e, "VastAdRenderer.render") }
            callback.onAdFailed(
                MNetAdError(
                    MNetAdError.Code.UNKNOWN,
                    "VAST: unexpected error: ${e.message}",
                    e,
                ),
            )
            // The release happens here only on the failure path, after the callback has been
            // notified.
            completionHandler.release()
        }
    }
}
