/*
 * Routes ad rendering and teardown to the banner or interstitial renderer held by the initialized
 * SDK services. The render entry points get services through getServices, which throws if the SDK
 * has none yet. Release and failure reporting instead do nothing when services are absent.
 * Releasing takes out the handle and render context stored under a key, runs the handle's release
 * hook, then reports an unrender event.
 */
package net.almenex.renderer.adapter

import android.content.Context
import android.view.View

import androidx.annotation.RestrictTo

import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetSDK

import unnamed.AdFormat
import unnamed.InterstitialRenderHandle
import unnamed.RenderContext
import unnamed.RenderEventType
import unnamed.SdkServices

/**
 * Facade for the ad rendering pipeline.
 *
 * Banner rendering delegates to the services' banner renderer and interstitial
 * rendering to the interstitial renderer. Rendering requires [MNetSDK] to be
 * initialized first.
 */
object MNetRenderer {

    // ── Banner ─────────────────────────────────────────────────────────────

    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun releaseAd(key: String) {
        // With no services, release silently does nothing instead of throwing.
        MNetSDK.servicesOrNull?.let { svc ->
            val renderer = svc.bannerRenderer
            // The handle is removed before its hook runs, so a second release with the same key
            // finds nothing and invokes nothing; a null onRelease is skipped.
            renderer.activeHandles.remove(key)?.onRelease?.invoke()
            // The unrender event fires only if a context was stored under the key, whether or not
            // a handle existed.
            renderer.renderContexts.remove(key)?.let { renderContext ->
                renderer.eventReporter.report(RenderEventType.RENDER_UNRENDER, renderContext, emptyMap())
            }
        }
    }

    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun reportAdLoadFailure(
        crid: String?,
        bdp: Double?,
        width: Int,
        height: Int,
        bidderId: String?,
        errmsg: String,
    ) {
        MNetSDK.servicesOrNull?.let { svc ->
            val size = "${width}x$height"
            val format = AdFormat.BANNER
            val renderContext = RenderContext(crid, size, bdp, "banner", "display", bidderId)
            // The error is reported through the banner renderer's reporter, and errstck is always
            // sent as null.
            svc.bannerRenderer.eventReporter.report(
                RenderEventType.RENDER_ERROR,
                renderContext,
                mapOf("errmsg" to errmsg, "errstck" to null),
            )
        }
    }

    // ── Rendering entry points ─────────────────────────────────────────────

    private fun getServices(): SdkServices {
        val svc = MNetSDK.servicesOrNull
        // checkNotNull throws IllegalStateException with this message when services are null.
        return checkNotNull(svc) { "MNetSDK not initialized — call MNetSDK.initialize first" }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun renderBanner(context: Context, request: RenderRequest, callbacks: MNetAdCallbacks): View {
        return getServices().bannerRenderer.render(context, request, callbacks)
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun renderInterstitial(context: Context, request: RenderRequest, callbacks: MNetAdCallbacks): InterstitialRenderHandle {
        return getServices().interstitialRenderer.render(context, request, callbacks)
    }

    // ── Interstitial release ───────────────────────────────────────────────

    /** Releases the interstitial registered under [key]. */
    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun releaseInterstitial(key: String) {
        MNetSDK.servicesOrNull?.let { svc ->
            val renderer = svc.interstitialRenderer
            // Same removal order and null handling as banner release, but against the interstitial
            // renderer's maps.
            renderer.activeHandles.remove(key)?.onRelease?.invoke()
            renderer.renderContexts.remove(key)?.let { renderContext ->
                renderer.eventReporter.report(RenderEventType.RENDER_UNRENDER, renderContext, emptyMap())
            }
        }
    }
}
