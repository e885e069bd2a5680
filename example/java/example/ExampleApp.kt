/*
 * The start: one short host app for the SDK, run under Robolectric (the Android host here).
 * It starts the ad-server stand-in, initializes the SDK against it and uses the public API as an
 * app would, printing what each call gave back. Run it with the README's command.
 */
package example

import adserver.AdServerStandIn
import net.almenex.renderer.TestHost
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val server = AdServerStandIn()
        val base = server.start()
        println("ad server stand-in at $base")
        val app: Application = RuntimeEnvironment.getApplication()
        InitExample.run(app, server, base)
        AdapterExample.run(app, server, base)
        PrebidExample.run(app, server, base)
        VastExample.run(server, base)
        TrackingExample.run(app, server, base)
        InterstitialExample.run(app)
        BannerExample.run()
        server.stop()
    }
}

/** Lets the main looper run what the SDK posts until [done] holds, or [timeoutMs] passes. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean = TestHost.awaitMain(timeoutMs, done)
