/* Jobs 4 and 5: wrong calls reach the listener as MNetAdError, never thrown. */
package net.almenex.renderer.standalone

import androidx.activity.ComponentActivity
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.TestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Both listeners add to one errors list, so the expected list follows call order across the
 * interstitial and the rewarded ad.
 */
@RunWith(RobolectricTestRunner::class)
class InterstitialErrorsTest {
    @Test
    fun wrongCallsAreReportedToTheListener() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val errors = mutableListOf<MNetAdError.Code>()
        val ad = MNetInterstitial(host)
        ad.listener = object : MNetInterstitial.Listener {
            override fun onAdFailed(error: MNetAdError) { errors += error.code }
        }
        val rewarded = MNetRewardedAd(host)
        rewarded.listener = object : MNetRewardedAd.Listener {
            override fun onAdFailed(error: MNetAdError) { errors += error.code }
        }
        val html = "<html><body>ad</body></html>"

        // Before TestHost.startAndInit a load gives NOT_INITIALIZED, and no ad is kept for show().
        ad.load(html, 320 to 480)
        assertEquals("ready", TestHost.startAndInit().second)
        // show() with no successfully loaded ad gives UNKNOWN.
        ad.show()
        // Blank and empty markup each give INVALID_AD_MARKUP, whichever ad class receives them.
        ad.load(" ", 320 to 480)
        rewarded.load("", 320 to 480)
        ad.destroy()
        // After destroy, even valid markup gives UNKNOWN.
        ad.load(html, 320 to 480)

        assertEquals(
            listOf(
                MNetAdError.Code.NOT_INITIALIZED,
                MNetAdError.Code.UNKNOWN,
                MNetAdError.Code.INVALID_AD_MARKUP,
                MNetAdError.Code.INVALID_AD_MARKUP,
                MNetAdError.Code.UNKNOWN,
            ),
            errors,
        )
    }
}
