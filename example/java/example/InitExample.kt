/* The host's part for job 1: initialize against the ad-server stand-in and print the outcome. */
package example

import adserver.AdServerStandIn
import android.content.Context
import net.almenex.renderer.MNetInitConfiguration
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.MNetSDK

object InitExample {
    fun run(context: Context, server: AdServerStandIn, base: String) {
        var outcome: String? = null
        MNetSDK.initialize(
            context,
            MNetInitConfiguration.builder("example-cid").setOtaBaseUrl(base).build(),
            object : MNetInitListener {
                override fun onReady() { outcome = "ready" }
                override fun onSetupFailed(error: String) { outcome = "failed: $error" }
            },
        )
        awaitMain { outcome != null }
        println("initialize -> $outcome; isReady=${MNetSDK.isReady} isKilled=${MNetSDK.isKilled}")
        server.requests().firstOrNull()?.let { println("config request seen by the stand-in: ${it.path}") }
        awaitMain(3_000) { server.requestsTo("/log").isNotEmpty() }
        server.requestsTo("/log").forEach { println("event log received: ${it.path.take(160)}") }
    }
}
