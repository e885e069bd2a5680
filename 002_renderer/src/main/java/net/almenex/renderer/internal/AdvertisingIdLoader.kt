/*
 * Each load call builds a new UserAgentFetcher from the stored context and runs it.
 */
package net.almenex.renderer.internal

import android.content.Context

/**
 * Runs [UserAgentFetcher] with the given context.
 */
internal class AdvertisingIdLoader(private val context: Context) {

    fun load() {
        UserAgentFetcher(context).run()
    }

}
