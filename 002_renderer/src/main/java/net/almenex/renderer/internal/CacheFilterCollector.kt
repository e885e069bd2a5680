/*
 * Pairs each incoming cache entry with a local file and passes the pair downstream. An entry whose
 * lowercased type is in the allowed set skips downloading and gets a placeholder file. Any other
 * entry is downloaded on the IO dispatcher. A failed download reports an error and emits nothing.
 */
package net.almenex.renderer.internal

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class CacheFilterCollector(
    private val downstream: FlowCollector<Pair<MediaFile, File>>,
    private val allowedTypes: Set<String>,
    private val cacheConfig: AdRenderer,
    private val sources: List<MediaFile>,
) : FlowCollector<MediaFile> {

    override suspend fun emit(value: MediaFile) {
        val normalized = value.type.lowercase()
        val resolved: Pair<MediaFile, File>? = when {
            normalized in allowedTypes -> {
                // Without a context, the placeholder path falls back to the working directory.
                val dir = cacheConfig.context?.cacheDir ?: File(".")
                value to File(dir, "hls_placeholder")
            }
            else -> when (val result = withContext(Dispatchers.IO) { VastMediaDownloader(value.url, cacheConfig.okHttpClient).download() }) {
                is FileResource -> value to result.file
                else -> {
                    // The error report gets the whole sources list, not only the failing entry,
                    // and the flow goes on with the next entry.
                    cacheConfig.reportCacheError(sources, CacheError.DOWNLOAD_FAILED)
                    null
                }
            }
        }
        if (resolved != null) downstream.emit(resolved)
    }
}
