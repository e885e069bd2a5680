/*
 * Turns one JSON config object into a RendererConfig. Every read uses the optional getters, so a
 * missing or mistyped section falls back to an empty map or list, null, false or a fixed number,
 * and does not fail the parse. Base templates, log settings and js_urls are parsed inline. The
 * customer, bidder_adapter and crids sections each hold override lists that all go through
 * parseTemplates, which yields id and controls pairs. The object keeps no state between calls.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

object JsonConfigParser {

    fun parseConfig(json: JSONObject): RendererConfig {
        // A missing customer object or templates array yields an empty list, not null.
        val customerOverrides = parseTemplates(json.optJSONObject("customer")?.optJSONArray("templates"))

        val bidderAdapterArray = json.optJSONArray("bidder_adapter")
        val bidderAdapterOverrides = LinkedHashMap<String, List<TemplateOverride>>()
        if (bidderAdapterArray != null) {
            for (i in 0 until bidderAdapterArray.length()) {
                // Array elements that are not objects are skipped, not turned into empty entries.
                val obj = bidderAdapterArray.optJSONObject(i) ?: continue
                // optString returns "" for a missing id, so such entries share the "" key. A
                // repeated id replaces the earlier list but keeps the first entry's place in the
                // LinkedHashMap order.
                val id = obj.optString("id")
                bidderAdapterOverrides.put(id, parseTemplates(obj.optJSONArray("templates")))
            }
        }

        val cridArray = json.optJSONArray("crids")
        val cridOverrides = LinkedHashMap<String, List<TemplateOverride>>()
        if (cridArray != null) {
            for (i in 0 until cridArray.length()) {
                val obj = cridArray.optJSONObject(i) ?: continue
                // Same rules as bidder_adapter, but keyed by the div field.
                val div = obj.optString("div")
                cridOverrides.put(div, parseTemplates(obj.optJSONArray("templates")))
            }
        }

        // With no js_urls object the result is null rather than JsUrls(null, null). With the
        // object present, a blank or missing URL still becomes null.
        val jsUrlsObj = json.optJSONObject("js_urls")
        val jsUrls =
            if (jsUrlsObj == null) null
            else
                JsUrls(
                    adView = jsUrlsObj.optString("ad_view", "").takeIf { it.isNotBlank() },
                    landingPage = jsUrlsObj.optString("landing_page", "").takeIf { it.isNotBlank() },
                )

        // kill_switch is read from the customer object and is false when that object or the key is
        // absent. browser_offset_timer_ms defaults to 1000, and a blank logging_endpoint becomes
        // null.
        return RendererConfig(
            killSwitch =
                json.optJSONObject("customer")?.optBoolean("kill_switch", false) ?: false,
            loggingEndpoint = json.optString("logging_endpoint", "").takeIf { it.isNotBlank() },
            logs =
                json.optJSONObject("logs")?.let { logsObj ->
                    LinkedHashMap<String, LogConfig>().also { map ->
                        val keys = logsObj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // Log keys whose value is not an object are dropped.
                            val logObj = logsObj.optJSONObject(key) ?: continue
                            val extrasObj = logObj.optJSONObject("extras")
                            val extras =
                                extrasObj?.let { eObj ->
                                    LinkedHashMap<String, JSONObject>().also { em ->
                                        val keys = eObj.keys()
                                        while (keys.hasNext()) {
                                            val k = keys.next()
                                            // Unlike the opt calls elsewhere, getJSONObject throws
                                            // JSONException when an extras value is not an object,
                                            // so parseConfig throws too.
                                            em.put(k, eObj.getJSONObject(k))
                                        }
                                    }
                                }
                            // lper defaults to 1, and extras stays null when the log has no extras
                            // object.
                            map.put(
                                key = key,
                                value =
                                    LogConfig(
                                        lper = logObj.optInt("lper", 1),
                                        extras = extras,
                                    ),
                            )
                        }
                    }
                } ?: emptyMap(),
            templates =
                json.optJSONArray("templates")?.let { arr ->
                    ArrayList<Template>().also { list ->
                        for (j in 0 until arr.length()) {
                            val t = arr.optJSONObject(j) ?: continue
                            val id = t.optString("id")
                            val name = t.optString("name")
                            val sizesArr = t.optJSONArray("sizes")
                            val sizes =
                                if (sizesArr == null) emptyList()
                                else {
                                    // Sizes are read by index as strings. A missing sizes array
                                    // gives an empty list.
                                    List(sizesArr.length()) { k -> sizesArr.getString(k) }
                                }
                            val placement = t.optString("placement")
                            val format = t.optString("format")
                            val controls = LinkedHashMap<String, Any?>()
                            val controlsObj = t.optJSONObject("controls")
                            if (controlsObj != null) {
                                for (ck in controlsObj.keys()) {
                                    // Control values are stored as org.json returned them, such as
                                    // String, Number, Boolean, nested JSONObject or JSONArray, or
                                    // JSONObject.NULL, with no conversion.
                                    controls.put(ck, controlsObj.get(ck))
                                }
                            }
                            list.add(Template(id, name, sizes, placement, format, controls))
                        }
                    }
                } ?: emptyList(),
            customerOverrides = customerOverrides,
            bidderAdapterOverrides = bidderAdapterOverrides,
            cridOverrides = cridOverrides,
            jsUrls = jsUrls,
            browserOffsetTimerMs = json.optInt("browser_offset_timer_ms", 1000),
        )
    }

    /**
     * Returns an empty list for a null array. Otherwise it builds one TemplateOverride per object
     * element, with id defaulting to "" and controls copied in the JSON key order.
     */
    fun parseTemplates(arr: JSONArray?): List<TemplateOverride> {
        if (arr == null) return emptyList()
        return ArrayList<TemplateOverride>().also { list ->
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id")
                val controls = LinkedHashMap<String, Any?>()
                val controlsObj = obj.optJSONObject("controls")
                if (controlsObj != null) {
                    for (k in controlsObj.keys()) {
                        controls.put(k, controlsObj.get(k))
                    }
                }
                list.add(TemplateOverride(id, controls))
            }
        }
    }
}
