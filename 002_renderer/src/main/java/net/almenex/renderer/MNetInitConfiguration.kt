/*
 * Holds the client id, SDK version and OTA host passed to the SDK's initialize call. It can be
 * built directly through the constructor, or step by step through the nested Builder that the
 * static builder factory returns.
 */
package net.almenex.renderer

import kotlin.jvm.JvmStatic

/**
 * Parameters accepted by [MNetSDK.initialize].
 *
 * Use [Builder] (via `MNetInitConfiguration.builder(cid)`) for Java, or
 * the `MNetInitConfiguration(cid, sdkVersion, otaBaseUrl)` constructor
 * for Kotlin.
 */
class MNetInitConfiguration(
    /** Integrator client id. Required. */
    val cid: String,
    /** SDK version. */
    val sdkVersion: String?,
    /** Override the OTA host. */
    val otaBaseUrl: String?,
) {
    class Builder(private val cid: String) {
        private var sdkVersion: String? = null
        private var otaBaseUrl: String? = null

        init {
            // Only the Builder path rejects a blank cid, by throwing IllegalArgumentException; the
            // plain constructor accepts any string.
            require(cid.isNotBlank()) { "cid must not be blank" }
        }

        /**
         * Each setter returns the same Builder so calls can be chained, and passing null clears a
         * value set earlier.
         */
        fun setSdkVersion(version: String?) = apply { sdkVersion = version }
        fun setOtaBaseUrl(url: String?) = apply { otaBaseUrl = url }

        fun build(): MNetInitConfiguration = MNetInitConfiguration(
            cid = cid,
            sdkVersion = sdkVersion,
            otaBaseUrl = otaBaseUrl,
        )
    }

    companion object {
        @JvmStatic
        fun builder(cid: String): Builder = Builder(cid)
    }
}
