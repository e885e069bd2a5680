/*
 * Holds the OMSDK state for one VAST ad: the session and its ad and media event handles, which
 * stay null until set from outside, plus five atomic flags readable and settable across threads.
 * It adds friendly obstructions to the session and turns DSP verification scripts into OMSDK
 * verification resources, logging and reporting failures through ErrorLogHooks instead of
 * throwing.
 */
package unnamed

import android.content.Context
import android.view.View
import com.iab.omid.library.medianet.adsession.AdEvents
import com.iab.omid.library.medianet.adsession.AdSession
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.medianet.adsession.VerificationScriptResource
import com.iab.omid.library.medianet.adsession.media.MediaEvents
import net.almenex.renderer.logging.MNetLogger
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

internal class VastAdMeasurer(
    private val context: Context,
    private val dspVerifications: List<VendorScript>,
    private val mediaDuration: Float?,
) {
    val started = AtomicBoolean(false)
    val impressed = AtomicBoolean(false)
    val finished = AtomicBoolean(false)
    val paused = AtomicBoolean(false)
    val released = AtomicBoolean(false)

    var adSession: AdSession? = null

    var adEvents: AdEvents? = null

    var mediaEvents: MediaEvents? = null

    /**
     * Does nothing while adSession is null, so obstructions added before the session is set are
     * not recorded.
     */
    fun addObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String?) {
        adSession?.let {
            try {
                it.addFriendlyObstruction(view, purpose, reason)
            } catch (e: Throwable) {
                MNetLogger.e("VastOMSDK", "addFriendlyObstruction($reason) failed: $e")
                // runCatching keeps a throwing report callback from escaping this method.
                runCatching { ErrorLogHooks.reportCallback?.invoke(e, "VastOMSDKAdMeasurer.addFriendlyObstruction") }
            }
        }
    }

    fun toVerificationResources(): ArrayList<VerificationScriptResource> {
        val resources = ArrayList<VerificationScriptResource>()
        for (script in dspVerifications) {
            val resource = try {
                // Scripts with a non-empty extra are registered with vendor and parameters, others
                // by URL alone. A malformed jsUrl makes URL() throw, so that script is skipped:
                // three scripts with one bad URL yield two resources.
                if (!script.extra.isNullOrEmpty()) {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        script.vendor, URL(script.jsUrl), script.extra,
                    )
                } else {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                        URL(script.jsUrl),
                    )
                }
            } catch (e: Throwable) {
                MNetLogger.e("VastOMSDK", "verification resource build failed (vendor=${script.vendor}): $e")
                runCatching { ErrorLogHooks.reportCallback?.invoke(e, "VastOMSDKAdMeasurer.toVerificationScriptResource") }
                null
            }
            if (resource != null) resources += resource
        }
        return resources
    }
}
