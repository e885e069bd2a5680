/*
 * Passes media files downstream paired with a local file. A file whose lowercased mimeType is in
 * allowedHosts gets a placeholder file in the cache directory with no download. Any other file is
 * downloaded on the IO dispatcher. A result that is not a FileResource reports FAILED for the
 * whole mediaFiles list and drops that item.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class CacheFilterCollector(
    private val collector: FlowCollector<Pair<MediaFile, File?>>,
    private val allowedHosts: Set<String>,
    private val cacheConfig: AdLoader,
    private val mediaFiles: List<MediaFile>
) : FlowCollector<MediaFile> {
    override suspend fun emit(mediaFile: MediaFile) {
        val pair = if (allowedHosts.contains(mediaFile.mimeType.lowercase())) {
            // Without a context, this falls back to the working directory.
            val cacheDir = cacheConfig.context?.cacheDir ?: File(".")
            val placeholder = File(cacheDir, "hls_placeholder")
            Pair(mediaFile, placeholder)
        } else {
            val result = withContext(Dispatchers.IO) {
                downloadVastMedia(mediaFile.url, cacheConfig.httpClient)
            }
            if (result is FileResource) {
                Pair(mediaFile, result.file)
            } else {
                cacheConfig.dispatch(mediaFiles, DispatchOptions.FAILED)
                null
            }
        }
        pair?.let {
            collector.emit(it)
        }
    }
}
