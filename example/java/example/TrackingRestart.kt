/*
 * The next start of the example app, for job 13: run by TrackingExample in a new JVM (a new
 * process), with the app's storage as the previous process left it (the SDK's pending stores
 * copied into filesDir and cacheDir). It initializes the SDK against the same ad-server stand-in,
 * which receives the beacons the SDK retries.
 */
package example

import java.io.File
import net.almenex.renderer.MNetInitConfiguration
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.MNetSDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackingRestart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val kept = File(System.getProperty("example.storage")!!)
        File(kept, "files").copyRecursively(app.filesDir, overwrite = true)
        File(kept, "cache").copyRecursively(app.cacheDir, overwrite = true)
        var outcome: String? = null
        MNetSDK.initialize(app, MNetInitConfiguration.builder("example-cid").setOtaBaseUrl(System.getProperty("example.base")).build(),
            object : MNetInitListener {
                override fun onReady() { outcome = "ready" }
                override fun onSetupFailed(error: String) { outcome = "failed: $error" }
            })
        awaitMain { outcome != null }
        println("restart: initialize -> $outcome")
        // Gives the retry, started by initialize in the background, time to reach the server.
        awaitMain(5_000) { !File(app.filesDir, "mnet_pending_impressions.jsonl").exists() && !File(app.cacheDir, "pending_log_events.jsonl").exists() }
        Thread.sleep(1_000)
    }
}
