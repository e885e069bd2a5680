/* The host's part for jobs 4 and 5: an HTML interstitial and a rewarded ad, loaded, shown, run past their timers and closed. */
package example

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.time.Duration
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.standalone.MNetInterstitial
import net.almenex.renderer.standalone.MNetInterstitialActivity
import net.almenex.renderer.standalone.MNetRewardedAd
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object InterstitialExample {
    private const val HTML = "<html><body><a href=\"https://example.com/landing\">Example ad</a></body></html>"

    fun run(app: Application) {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

        val events = mutableListOf<String>()
        val interstitial = MNetInterstitial(host)
        interstitial.listener = object : MNetInterstitial.Listener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdDisplayed() { events += "displayed" }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdDismissed() { events += "dismissed" }
            override fun onAdFailed(error: MNetAdError) { events += "failed: $error" }
            override fun onAdEvent(event: MNetAdEvent) { events += "event ${event.eventType}" }
        }
        interstitial.show()
        println("MNetInterstitial show() before load -> ${events.joinToString()}")
        events.clear()
        interstitial.load(HTML, 320 to 480)
        println("MNetInterstitial load -> ${events.joinToString()}; isLoaded=${interstitial.isLoaded}")
        interstitial.show()
        showAndClose(app, "MNetInterstitial", events)
        interstitial.destroy()

        val rewardedEvents = mutableListOf<String>()
        val rewarded = MNetRewardedAd(host)
        rewarded.listener = object : MNetRewardedAd.Listener {
            override fun onAdLoaded() { rewardedEvents += "loaded" }
            override fun onAdDisplayed() { rewardedEvents += "displayed" }
            override fun onAdClicked() { rewardedEvents += "clicked" }
            override fun onAdDismissed() { rewardedEvents += "dismissed" }
            override fun onUserEarnedReward() { rewardedEvents += "REWARD" }
            override fun onAdFailed(error: MNetAdError) { rewardedEvents += "failed: $error" }
            override fun onAdEvent(event: MNetAdEvent) { rewardedEvents += "event ${event.eventType}" }
        }
        rewarded.load(HTML, 320 to 480)
        rewarded.show()
        showAndClose(app, "MNetRewardedAd", rewardedEvents)
        rewarded.destroy()
    }

    /** Drives the started MNetInterstitialActivity: on screen, page finished, clock past the timers, close tap. */
    private fun showAndClose(app: Application, name: String, events: MutableList<String>) {
        // The last MNetInterstitialActivity started is the one show() asked for (earlier ads may start others).
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .lastOrNull { it.component?.className == MNetInterstitialActivity::class.java.name }
        if (intent == null) {
            println("$name show() started no activity; events: ${events.joinToString()}")
            return
        }
        val controller = Robolectric.buildActivity(MNetInterstitialActivity::class.java, intent).setup()
        val activity = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // The WebView engine's part: the page has finished loading.
        findWebView(activity.window.decorView)?.let { shadowOf(it).webViewClient.onPageFinished(it, "about:blank") }
        looper.idle()
        awaitMain(2_000) { activity.rootLayout?.background !is android.graphics.drawable.ColorDrawable }
        println("$name background: ${activity.rootLayout?.background?.javaClass?.simpleName}")
        println("$name on screen: close visible=${activity.closeButton?.isShown}; events: ${events.joinToString()}")
        looper.idleFor(Duration.ofMillis(4500))
        println("$name after 4.5 s: label=${activity.label?.text}; close visible=${activity.closeButton?.isShown}")
        looper.idleFor(Duration.ofMillis(2500))
        println("$name after 7 s: label=${activity.label?.text}; close visible=${activity.closeButton?.isShown}")
        activity.closeButton?.performClick()
        looper.idle()
        println("$name close tapped: finishing=${activity.isFinishing}")
        if (activity.isFinishing) controller.pause().stop().destroy()
        println("$name events in order: ${events.joinToString()}")
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
