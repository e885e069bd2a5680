/*
 * Holds initialization settings: a required cid plus optional SDK version and OTA base URL,
 * assembled through a Builder whose setters return the same instance for chaining.
 */
package net.almenex.renderer

class MNetInitConfiguration(
    val cid: String,
    val sdkVersion: String?,
    val otaBaseUrl: String?
) {
    companion object {
        @JvmStatic
        fun builder(cid: String): Builder = Builder(cid)
    }

    class Builder(private val cid: String) {
        private var sdkVersion: String? = null
        private var otaBaseUrl: String? = null

        init {
            // Throws IllegalArgumentException as soon as the builder is created, so build() never
            // sees an empty or whitespace-only cid.
            require(cid.isNotBlank()) { "cid must not be blank" }
        }

        fun setSdkVersion(version: String?): Builder {
            sdkVersion = version
            return this
        }

        fun setOtaBaseUrl(url: String?): Builder {
            otaBaseUrl = url
            return this
        }

        fun build(): MNetInitConfiguration {
            return MNetInitConfiguration(cid, sdkVersion, otaBaseUrl)
        }
    }
}
