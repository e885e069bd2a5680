/*
 * Decorates a consumer's MNetAdCallbacks, forwarding every callback to the delegate on the calling
 * thread. Display, failure and click callbacks first log sampled render events through
 * EventLogger. A shared AtomicBoolean lets at most one of RENDER_SUCCESS or RENDER_ERROR be logged
 * per instance, whichever claims it first.
 */
package unnamed

import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps the consumer's [MNetAdCallbacks] to:
 * 1. Log RENDER_SUCCESS on first display.
 * 2. Log RENDER_ERROR on failure.
 * 3. Log RENDER_CLICK on click.
 * 4. Forward all calls to the consumer *synchronously* — no posting to another handler.
 */
internal class TrackingAdCallbacks(
    private val delegate: MNetAdCallbacks,
    private val renderContext: RenderContext,
    private val eventLogger: EventLogger,
    controls: LinkedHashMap<String, Any?>,
    tid: String?,
    private val clickLoggingUrls: List<String>,
    private val skipRenderSuccess: Boolean
) : MNetAdCallbacks {

    /**
     * Built once at construction, with controls serialized to a JSON string here, so later changes
     * to that map don't reach the logged extras.
     */
    private val extras = mapOf(
        "tid" to tid,
        "fjson" to JSONObject(controls).toString()
    )

    /**
     * Claimed by compareAndSet, so repeated or concurrent calls log only once.
     */
    private val displayLogged = AtomicBoolean(false)

    override fun onAdLoaded() {
        delegate.onAdLoaded()
    }

    override fun onAdDisplayed() {
        // When skipRenderSuccess is true the flag stays unset, so a later onAdFailed can still log
        // RENDER_ERROR.
        if (!skipRenderSuccess && displayLogged.compareAndSet(false, true)) {
            eventLogger.logSampledEvent(RenderEventType.RENDER_SUCCESS, renderContext, extras)
        }
        delegate.onAdDisplayed()
    }

    override fun onAdFailed(error: MNetAdError) {
        // After a logged display, a failure is still forwarded but not logged; errstck is always
        // null here.
        if (displayLogged.compareAndSet(false, true)) {
            eventLogger.logSampledEvent(
                RenderEventType.RENDER_ERROR, renderContext,
                mapOf(
                    "errmsg" to error.message,
                    "errstck" to null
                )
            )
        }
        delegate.onAdFailed(error)
    }

    override fun onAdClicked() {
        // Clicks aren't deduplicated: each call logs RENDER_CLICK and calls pingUrls again.
        eventLogger.logSampledEvent(RenderEventType.RENDER_CLICK, renderContext, emptyMap())
        // Fire click telemetry, then notify consumer
        eventLogger.pingUrls(clickLoggingUrls)
        delegate.onAdClicked()
    }

    override fun onAdClosed() {
        delegate.onAdClosed()
    }

    override fun onVideoPlay() {
        delegate.onVideoPlay()
    }

    override fun onVideoPause() {
        delegate.onVideoPause()
    }

    override fun onVideoComplete() {
        delegate.onVideoComplete()
    }

    override fun onVideoStarted(autoPlay: Boolean) {
        delegate.onVideoStarted(autoPlay)
    }

    override fun onVideoEnded(autoClosed: Boolean) {
        delegate.onVideoEnded(autoClosed)
    }

    override fun onVideoFirstQuartile() {
        delegate.onVideoFirstQuartile()
    }

    override fun onVideoMidpoint() {
        delegate.onVideoMidpoint()
    }

    override fun onVideoThirdQuartile() {
        delegate.onVideoThirdQuartile()
    }

    override fun onAdEvent(event: MNetAdEvent) {
        delegate.onAdEvent(event)
    }
}
