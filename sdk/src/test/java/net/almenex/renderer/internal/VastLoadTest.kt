/* The VAST load on its own: parsing a tag with its wrapper chain, choosing and caching the media file, filling macros. */
package net.almenex.renderer.internal

import adserver.AdServerStandIn
import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VastLoadTest {
    private val server = AdServerStandIn()
    private val base = server.start()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After fun stop() = server.stop()

    /**
     * Each call makes a new session on the Robolectric activity and blocks until load returns.
     */
    private fun load(xml: String) = runBlocking { VastSessionFactory.createSession(activity).load(xml) }

    @Test
    fun parsesAWrapperChainIntoOneAdWithMergedTracking() {
        // The test fetches wrapper.xml itself. load then reaches the inline ad behind it, and
        // WrappedResult carries one outcome holding data from both.
        val outcome = (load(URL("$base/vast/wrapper.xml").readText()) as WrappedResult).outcome
        val ad = outcome.ad
        assertEquals("$base/media/video.mp4", ad.networkMediaResource)
        assertEquals("$base/media/landing.html", ad.clickThroughUrl)
        assertEquals(5000L, (ad.skipOffset as OffsetMillis).millis)
        // Inline first, then the wrapper's, for impressions, trackers and error URLs alike.
        assertEquals(listOf("inline", "wrapper"), outcome.impressionUrls.map { it.substringAfter("ad=").substringBefore('&') })
        // After parsing, macros such as [CONTENTPLAYHEAD] are still written as they were in the
        // tag.
        assertEquals(listOf("$base/track/start?ad=inline&pos=[CONTENTPLAYHEAD]", "$base/track/start?ad=wrapper&pos=[CONTENTPLAYHEAD]"), ad.tracking.startUrls)
        assertEquals(2, ad.tracking.completeUrls.size)
        // The wrapper's click URL has no macro and is kept exactly as written.
        assertEquals(listOf("$base/track/click?ad=inline&pos=[CONTENTPLAYHEAD]", "$base/track/click?ad=wrapper"), ad.tracking.clickUrls)
        // The only progress event sits at 5,000 ms, the same offset as the skip.
        assertEquals(5000L, (ad.tracking.progressEvents.single().payload as OffsetMillis).millis)
        assertEquals(listOf("$base/track/error?ad=inline&code=[ERRORCODE]", "$base/track/error?ad=wrapper&code=[ERRORCODE]"), outcome.errorUrls)
        // Companion view URLs come from the inline ad alone.
        assertEquals(listOf("$base/track/companionView?ad=inline"), outcome.companion!!.creativeViewUrls)
        // Markup without a VAST element gives no ad.
        assertTrue(load("<html><body>not a video</body></html>") is SkipResult)
    }

    @Test
    fun aTagWithoutWhitespaceBetweenItsElementsLoadsTheSameAd() {
        // Gathers the parsed fields into one list for a single equality check. Progress events
        // take part by URL only, and the rest of tracking is compared as a copy with them emptied.
        fun ad(xml: String): List<Any?> {
            val outcome = (load(xml) as WrappedResult).outcome
            val ad = outcome.ad
            val companion = outcome.companion!!
            return listOf(ad.tracking.copy(progressEvents = emptyList()), ad.tracking.progressEvents.map { it.url },
                ad.clickThroughUrl, ad.networkMediaResource, ad.mediaWidthPx, ad.mediaHeightPx, (companion.content as ContentSourceC).model.key,
                companion.clickThroughUrl, companion.clickTrackingUrls, companion.creativeViewUrls)
        }
        val xml = URL("$base/vast/inline.xml").readText()
        // The regex drops the whitespace between tags, and both loads must agree field for field.
        assertEquals(ad(xml), ad(xml.replace(Regex(">\\s+<"), "><")))
    }

    @Test
    fun picksTheBestFittingMediaFileAndFallsBackWhenItsDownloadFails() {
        // Builds a minimal inline VAST tag with a 10 s linear creative and the given MediaFile
        // elements, in the order given.
        fun tag(vararg media: String) = """<VAST version="4.0"><Ad><InLine><Impression>$base/track/i</Impression><Creatives><Creative><Linear>
            <Duration>00:00:10</Duration><MediaFiles>${media.joinToString("")}</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""
        fun mp4(url: String, w: Int, h: Int, kbps: Int) =
            """<MediaFile delivery="progressive" type="video/mp4" width="$w" height="$h" bitrate="$kbps"><![CDATA[$url]]></MediaFile>"""
        // The candidates are huge at 4000×1000 and 40,000 kbps, hd at 1280×720 and 30,000, and
        // small at 640×360 and 800. gone has small's figures but a path that answers 404.
        val huge = mp4("$base/media/huge.mp4", 4000, 1000, 40000)
        val hd = mp4("$base/media/hd.mp4", 1280, 720, 30000)
        val small = mp4("$base/media/small.mp4", 640, 360, 800)
        val gone = mp4("$base/vast/gone.mp4", 640, 360, 800)

        // Nearest the screen in size, shape and download size wins, whatever the order in the tag.
        val best = (load(tag(huge, hd, small)) as WrappedResult).outcome.ad
        assertEquals("$base/media/small.mp4", best.networkMediaResource)
        // The chosen file is downloaded into a vast_media directory and must hold 4,096 bytes.
        assertEquals("vast_media", best.localMediaResource.parentFile!!.name)
        assertEquals(4096L, best.localMediaResource.length())
        // The best file cannot be fetched (404): the next best is cached instead.
        assertEquals("$base/media/hd.mp4", (load(tag(huge, gone, hd)) as WrappedResult).outcome.ad.networkMediaResource)
        // An HLS stream is streamed, not downloaded.
        val hls = (load(tag("""<MediaFile delivery="streaming" type="application/x-mpegURL"><![CDATA[$base/media/s.m3u8]]></MediaFile>""")) as WrappedResult).outcome.ad
        assertEquals("hls_placeholder", hls.localMediaResource.name)
        assertEquals(0, server.requests().count { it.path == "/media/s.m3u8" })
        // Nothing playable at all.
        assertTrue(load(tag(mp4("$base/vast/gone.mp4", 640, 360, 800))) is DoneResult)
    }

    @Test
    fun buildUrlFillsTheVastMacros() {
        val url = "https://t.example/e?c=[ERRORCODE]&cb=[CACHEBUSTING]&p=[CONTENTPLAYHEAD]&ap=[ADPLAYHEAD]&a=[ASSETURI]&x=[OTHER]"
        // 3,665,250 ms is 1 h 1 min 5.250 s, so both playheads read 01:01:05.250 with the colons
        // encoded as %3A. The asset URI is encoded as well, cache-busting takes the last argument,
        // and the unknown [OTHER] is left alone.
        assertEquals(
            "https://t.example/e?c=403&cb=12345678&p=01%3A01%3A05.250&ap=01%3A01%3A05.250&a=https%3A%2F%2Fm.example%2Fv.mp4&x=[OTHER]",
            TrackingUrlBuilder.buildUrl(url, 403, 3_665_250, "https://m.example/v.mp4", "12345678"),
        )
        // Macros without a value stay as they are.
        assertEquals(
            "https://t.example/e?c=[ERRORCODE]&cb=1&p=[CONTENTPLAYHEAD]&ap=[ADPLAYHEAD]&a=[ASSETURI]&x=[OTHER]",
            TrackingUrlBuilder.buildUrl(url, null, null, null, "1"),
        )
    }
}
