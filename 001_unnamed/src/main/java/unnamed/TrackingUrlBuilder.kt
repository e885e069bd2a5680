/*
 * Builds an OkHttp URL from a base URL. It trims one trailing slash from the path, adds fixed
 * logid, evtid and flt parameters, then adds one parameter per non-null field. Lists become a
 * "key<>" parameter joined with "##", maps become a JSON object string, and any other value uses
 * toString.
 */
package unnamed

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * Builds tracking URLs with query parameters from a base URL.
 */
object TrackingUrlBuilder {

    fun buildUrl(
        baseUrl: String, evtid: String, fields: Map<String, Any?>
    ): HttpUrl {
        // toHttpUrl throws IllegalArgumentException when the base is not a valid http or https
        // URL.
        val httpUrl = baseUrl.toHttpUrl()
        // A bare root path "/" is kept, while "/track/" becomes "/track".
        val path = httpUrl.encodedPath.let { if (it.length > 1 && it.endsWith("/")) it.dropLast(1) else it }
        val builder = httpUrl.newBuilder().encodedPath(path)
        builder.addQueryParameter("logid", "kfk")
        builder.addQueryParameter("evtid", evtid)
        builder.addQueryParameter("flt", 1.toString())
        for ((key, value) in fields) {
            when (value) {
                null -> continue
                is List<*> -> addListParameter(builder, key, value)
                is Map<*, *> -> {
                    val map = JSONObject()
                    for ((k, v) in value) {
                        // Null keys are dropped and null values are written as JSON null, so {a=1,
                        // b=null} gives {"a":1,"b":null}.
                        if (k != null) map.put(k.toString(), v ?: JSONObject.NULL)
                    }
                    builder.addQueryParameter(key, map.toString())
                }
                is Boolean, is Number, is String -> builder.addQueryParameter(key, value.toString())
                else -> builder.addQueryParameter(key, value.toString())
            }
        }
        return builder.build()
    }

    private fun addListParameter(builder: HttpUrl.Builder, key: String, values: List<*>) {
        val filtered = values.filterNotNull()
        // A list holding only nulls adds no parameter, while [1, null, "x"] under ids adds
        // ids<>=1##x.
        if (filtered.isEmpty()) return
        val joined = filtered.joinToString(separator = "##") { stringify(it) }
        builder.addQueryParameter("$key<>", joined)
    }

    private fun stringify(value: Any): String = value.toString()
}
