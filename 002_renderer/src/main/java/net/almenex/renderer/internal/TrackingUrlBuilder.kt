/*
 * Builds event tracking URLs with OkHttp's HttpUrl. The base URL is parsed, its path normalised
 * and three fixed query parameters added, then each non-null entry of the values map is appended.
 * Scalars use toString, maps become a JSON object string, and lists are joined into one parameter
 * by addListParameter. newNonce and buildUrl fill the VAST macros of tracking URLs.
 */
package net.almenex.renderer.internal

import java.net.URLEncoder
import java.util.Locale
import kotlin.random.Random
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

internal object TrackingUrlBuilder {
    /**
     * Build a tracking URL: trims a trailing slash from the path, appends static params plus the provided
     * non-null values; OkHttp URL-encodes them.
     */
    fun buildTrackingUrl(baseUrl: String, eventType: String, values: Map<String, Any?>): HttpUrl {
        // toHttpUrl throws IllegalArgumentException when the base is not a valid http or https
        // URL; query parameters already in it are kept, and the new ones follow them.
        val url = baseUrl.toHttpUrl()
        val trimmedPath = url.encodedPath.let {
            // "/track/" becomes "/track", while a bare "/" stays as it is so the path is never
            // empty.
            if (it.length > 1 && it.endsWith("/")) it.dropLast(1) else it
        }
        val builder = url.newBuilder()
            .encodedPath(trimmedPath)
            .addQueryParameter("logid", "kfk")
            .addQueryParameter("evtid", eventType)
            .addQueryParameter("flt", 1.toString())

        for ((key, rawValue) in values) {
            // Skip null values; include everything with a non-null value (including empty strings)
            if (rawValue == null) {
                continue
            }
            when (rawValue) {
                is List<*> -> {
                    addListParameter(builder, key, rawValue)
                }
                is Map<*, *> -> {
                    val json = JSONObject()
                    // Entries with a null key are dropped and null values are written as JSON
                    // null, so {a=1, b=null} yields an object with "a":1 and "b":null.
                    rawValue.forEach { (k, v) ->
                        if (k == null) return@forEach
                        val keyStr = k.toString()
                        val valueObj: Any = v ?: JSONObject.NULL
                        json.put(keyStr, valueObj)
                    }
                    builder.addQueryParameter(key, json.toString())
                }
                else -> {
                    val finalValueString = rawValue.toString()
                    builder.addQueryParameter(key, finalValueString)
                }
            }
        }

        return builder.build()
    }

    /**
     * Adds a single query parameter for a list value using the format:
     * key<> = item1##item2##...##itemN
     *
     * - OkHttp will URL-encode the key and value when building the final URL.
     * - If the list contains a single element, it is emitted as "item1".
     * - Null items are skipped.
     * - Item objects are converted to strings via toString().
     */
    private fun addListParameter(builder: HttpUrl.Builder, key: String, list: List<*>) {
        // Key "ids" with ["a", null, "b"] adds ids<>=a##b; an empty or all-null list adds nothing.
        val items = list.filterNotNull()
        if (items.isEmpty()) return
        val value = items.joinToString(separator = "##") { it.toString() }
        val finalKey = key + "<>"
        builder.addQueryParameter(finalKey, value)
    }

    /** Cache-busting value shared by the VAST tracking URLs of one batch: eight random digits. */
    fun newNonce(): String = Random.nextInt(10_000_000, 100_000_000).toString()

    /**
     * Fills the VAST macros of one tracking URL: [CACHEBUSTING] with [nonce], [ERRORCODE] with
     * [errorCode], [CONTENTPLAYHEAD] and [ADPLAYHEAD] with [playheadMillis] as HH:MM:SS.mmm and
     * [ASSETURI] with [assetUri] (the callers pass the media file's URL). Values are URL-encoded;
     * a macro whose value is null stays as it is.
     */
    fun buildUrl(url: String, errorCode: Int?, playheadMillis: Int?, assetUri: String?, nonce: String): String {
        val playhead = playheadMillis?.let {
            val sec = it / 1000
            String.format(Locale.US, "%02d:%02d:%02d.%03d", sec / 3600, sec / 60 % 60, sec % 60, it % 1000)
        }
        val values = mapOf(
            "[CACHEBUSTING]" to nonce,
            "[ERRORCODE]" to errorCode?.toString(),
            "[CONTENTPLAYHEAD]" to playhead,
            "[ADPLAYHEAD]" to playhead,
            "[ASSETURI]" to assetUri,
        )
        return values.entries.fold(url) { acc, (macro, value) ->
            if (value == null) acc else acc.replace(macro, URLEncoder.encode(value, "UTF-8"))
        }
    }
}
