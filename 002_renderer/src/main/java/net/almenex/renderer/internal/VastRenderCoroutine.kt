/*
 * Runs the VAST loader with every render input and turns any Exception it throws into a failure
 * report to the listener.
 */
package net.almenex.renderer.internal

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger

/** Renders a VAST ad and reports any unexpected error to the listener. */
internal class VastRenderCoroutine(
    private val loader: VastAdRenderer,
    private val context: Context,
    private val vastUrl: String,
    private val width: Int,
    private val height: Int,
    private val extras: Map<String, String>,
    private val routing: BrowserConfig,
    private val listener: CallbackForwarder,
    private val trackingUrl: String,
    private val completion: VastContainerView,
    private val scope: CoroutineScope,
) {
    suspend fun render() {
        try {
            loader.loadAndPlay(
                context, vastUrl, width, height, extras,
                routing, listener, trackingUrl, completion, scope,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            MNetLogger.e("VastAdRenderer", "VAST unexpected error: ${e.message}")
            // The loader's tracking is told of the failure first.
            loader.trackEvent(10000)
            // Failures of the error handler itself are ignored
            runCatching {
                // The fallback handler is optional, so a null handler skips this step.
                CoroutineHandlers.fallbackHandler?.invoke(e, "VastAdRenderer.render")
            }
            // The listener gets an UNKNOWN error that keeps the original exception as its cause.
            listener.onAdFailed(MNetAdError(MNetAdError.Code.UNKNOWN, "VAST: unexpected error: ${e.message}", e))

            // The container is released only after the failure has been reported.
            completion.release()
        }
    }
}
