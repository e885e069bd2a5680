/* The rules jobs 1, 2 and 13 rest on: config parse, the merge order of resolveConfig, and event sampling by lper. */
package net.almenex.renderer.internal

import adserver.AdServerStandIn
import net.almenex.renderer.TestHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Everything below uses ConfigParser and AdConfigManager directly, without initializing the SDK,
 * except that the sampling test sends events to a real local server.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {
    /**
     * Builds one template layer as JSON: the id plus a controls object setting every given key to
     * v. For example, layer("t1", "a", "b", v = "x") gives
     * {"id":"t1","controls":{"a":"x","b":"x"}}.
     */
    private fun layer(id: String, vararg keys: String, v: String) =
        """{"id":"$id","controls":{${keys.joinToString(",") { "\"$it\":\"$v\"" }}}}"""

    @Test
    fun parseAndMergeOrder() {
        // The layers set shrinking suffixes of these keys. The template sets all five, the bidder
        // sets the last four, the customer the last three, the crid the last two, and the override
        // only k_over. Each key therefore ends with the name of the highest layer that set it. For
        // example, k_cust is set by the template, the bidder and the customer, and it resolves to
        // "customer".
        val keys = arrayOf("k_tpl", "k_bid", "k_cust", "k_crid", "k_over")
        // A blank logging_endpoint parses to null. An empty mobevents entry gets sampling rate 1.
        // kill_switch is read from the customer object.
        val json = JSONObject("""{
          "customer": {"kill_switch": true, "templates": [${layer("t1", *keys.drop(2).toTypedArray(), v = "customer")}]},
          "logging_endpoint": " ",
          "logs": {"mobevents": {}},
          "templates": [{"id":"t1","name":"T","sizes":["320x50"],"placement":"banner","format":"display",
                         "controls":{${keys.joinToString(",") { "\"$it\":\"tpl\"" }}}}],
          "bidder_adapters": [{"id":"bidA","templates":[${layer("t1", *keys.drop(1).toTypedArray(), v = "bidder")}]}],
          "crids": [{"div":"cr1","templates":[${layer("t1", *keys.drop(3).toTypedArray(), v = "crid")}]}]
        }""")
        val cfg = ConfigParser.parseConfig(json)
        assertTrue(cfg.killSwitch)
        assertNull(cfg.loggingEndpoint)
        assertEquals(1, cfg.logs["mobevents"]!!.samplingRate)

        // The config is assigned directly rather than fetched, and defaultOverrides forms the top
        // layer of the merge.
        val cm = AdConfigManager(TestHost.app, null).apply { config = cfg; defaultOverrides = mapOf("k_over" to "override") }
        val r = cm.resolveConfig("banner", "display", "320x50", "bidA", "cr1")
        assertEquals("t1", r.templateId)
        assertEquals(listOf("tpl", "bidder", "customer", "crid", "override"), keys.map { r.controls[it] })
        // Every built-in player default is present in the merged controls, under whatever layers
        // override it.
        assertTrue(DefaultPlayerConfig.defaultsLazy.value.keys.all { it in r.controls })
        // Another size: no template, so only defaults and the override layer.
        val none = cm.resolveConfig("banner", "display", "728x90", "bidA", "cr1")
        assertNull(none.templateId)
        assertFalse("k_tpl" in none.controls)
        assertEquals("override", none.controls["k_over"])
    }

    @Test
    fun mobEventsAreSampledOneInLper() {
        val server = AdServerStandIn()
        val base = server.start()
        val cm = AdConfigManager(TestHost.app, base)
        // The logger reads cm on each event, so send() swaps cm.config before every batch and that
        // batch is sampled by the lper then in force.
        val logger = EventStoreFactory.createAdSessionStore(TestHost.app, "c1", "1.1.0", cm, null)
        fun send(logs: String, type: String, n: Int) {
            cm.config = ConfigParser.parseConfig(JSONObject("""{"logging_endpoint":"$base/log","logs":{$logs}}"""))
            repeat(n) { logger.logMobEvent(type, emptyMap()) }
        }
        // With lper 0, none of the 20 events are sent; with lper 1, all 20 are.
        send(""""mobevents":{"lper":0}""", "never", 20)
        send(""""mobevents":{"lper":1}""", "always", 20)
        send("", "default", 60) // no mobevents entry: one in 10
        fun got(type: String) = server.requestsTo("/log").filter { "evttyp=$type&" in it.path }
        // This waits for all 20 "always" events. The 500 ms sleep then lets any stray "never"
        // event arrive before its absence is checked.
        assertTrue(TestHost.awaitMain { got("always").size == 20 })
        Thread.sleep(500)
        assertTrue(got("never").isEmpty())
        // At one in 10, about 6 of the 60 are expected; fewer than 60 shows that sampling took
        // place.
        assertTrue(got("default").size < 60)
        // Each sent event reports the rate it was sampled at, so the fallback shows up as lper=10.
        assertTrue(got("default").all { "lper=10" in it.path })
        server.stop()
    }
}
