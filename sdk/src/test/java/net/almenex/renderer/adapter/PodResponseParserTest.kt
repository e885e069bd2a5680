/* The pod parser's rules (marker, order, duplicates, cap, fall-back to null). */
package net.almenex.renderer.adapter

import net.almenex.renderer.adapter.PodResponseParser.PodBid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PodResponseParserTest {
    private fun bid(ext: String?, adm: String? = "<div>ad</div>") =
        PodBid(adm, 320, 480, ext?.let { """{"id":"b","ext":$it}""" })

    private fun seqs(vararg bids: PodBid) = PodResponseParser.parse(bids.toList())?.map { it.seq }

    @Test
    fun podNeedsTwoBidsAndAMarker() {
        assertNull(seqs(bid("""{"pod_seq":1}""")))
        assertNull(seqs(bid("""{"other":1}"""), bid(null)))
        assertNull(seqs(bid("""{"pod_seq":null}"""), bid("""{"adpod_config":"x"}""")))
        // one marked bid makes the list a pod; adpod_config alone is a marker
        assertEquals(listOf(null, null), seqs(bid("""{"adpod_config":{}}"""), bid(null)))
        // bids without adm are dropped, and fewer than two left is no pod
        assertNull(seqs(bid("""{"pod_seq":1}"""), bid("""{"pod_seq":2}""", adm = " ")))
        // malformed JSON gives null, not an exception
        assertNull(PodResponseParser.parse(listOf(PodBid("a", 1, 1, "{not json"), PodBid("b", 1, 1, "{}"))))
    }

    @Test
    fun slotsAreOrderedBySeqWithoutDuplicatesAndCappedAtFour() {
        // adpod_config.pod_seq wins over ext.pod_seq; slots without a seq go last in arrival order
        val slots = PodResponseParser.parse(listOf(
            PodBid("third", 1, 1, """{"ext":{"pod_seq":9}}"""),
            PodBid("none", 1, 1, """{"ext":{"adpod_config":{}}}"""),
            PodBid("first", 1, 1, """{"ext":{"adpod_config":{"pod_seq":1},"pod_seq":5}}"""),
            PodBid("<VAST version=\"4.0\"></VAST>", 1, 1, """{"ext":{"pod_seq":2}}"""),
        ))!!
        assertEquals(listOf("first", "<VAST version=\"4.0\"></VAST>", "third", "none"), slots.map { it.adm })
        assertEquals(listOf(false, true, false, false), slots.map { it.isVideo })
        assertNull(seqs(bid("""{"pod_seq":1}"""), bid("""{"pod_seq":3}"""), bid("""{"pod_seq":1}""")))
        assertEquals(listOf(1, 2, 3, 4), seqs(*(6 downTo 1).map { bid("""{"pod_seq":$it}""") }.toTypedArray()))
    }

    @Test
    fun slotCarriesTheTrackersAndEndCardOfItsBid() {
        val slot = PodResponseParser.parse(listOf(PodBid("a", 1, 1, """{"ext":{"pod_seq":1,
            "logging":{"view":["v","",null],"click":["c"]},"prebid":{"events":{"imp":"i"}},
            "eventtrackers":[{"event":1,"url":"e1"},{"event":4,"url":"e4"},{"url":"x"}],
            "defaultendcard":{"adm":"<p>card</p>"}}}"""), bid("""{"pod_seq":2}""")))!![0]
        assertEquals(listOf(listOf("v"), listOf("c"), "i", listOf("e1"), listOf("e4")),
            listOf(slot.viewLoggingUrls, slot.clickLoggingUrls, slot.impPixelUrl, slot.endCardImpUrls, slot.endCardViewUrls))
        assertTrue(slot.endCardAdm!!.contains("<p>card</p>"))
    }
}
