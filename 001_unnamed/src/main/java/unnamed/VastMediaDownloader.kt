/*
 * Downloads a media URL with OkHttp into a vast_media folder in the cache directory and returns
 * Success with the file or Failure with a reason. A 50 MB cap is checked twice: first against the
 * declared length, then against the bytes actually streamed. Any exception becomes a Failure
 * carrying its message, or "Unknown error".
 */
package unnamed

import net.almenex.renderer.logging.MNetLogger
import okhttp3.Request
import java.io.File

class VastMediaDownloader(private val url: String, private val downloader: HttpClientProvider) {
    suspend fun download(): VastMediaResult {
        return try {
            MNetLogger.i("VastCache", "Downloading: $url")

            val request = Request.Builder().url(url).build()
            val result = downloader.httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    MNetLogger.e("VastCache", "Download failed: HTTP ${resp.code}")
                    return VastMediaResult.Failure("HTTP ${resp.code}")
                }

                // A missing body or an unknown length gives -1, which passes this check, so the
                // streaming count is the only limit then.
                val contentLength = resp.body?.contentLength() ?: -1L
                val maxBytes = 50L * 1024 * 1024

                if (contentLength > maxBytes) {
                    // The size in the message uses integer division: 73,400,320 bytes reads as
                    // 70MB.
                    return VastMediaResult.Failure("File too large: ${contentLength / 1024 / 1024}MB exceeds 50MB limit")
                }

                // Stream body into the cache directory
                val tempDir = File(downloader.activity.cacheDir, "vast_media").also { it.mkdirs() }
                // The file name is the URL's hash code, so a repeated URL writes to the same file.
                val fileName = url.hashCode().toString()
                val file = File(tempDir, fileName)

                var totalBytes = 0L
                file.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    val input = resp.body!!.byteStream()
                    var read: Int
                    // Bytes are copied in 8 KB chunks, with the running total checked before each
                    // write; once it passes the cap, the partial file is deleted.
                    while (input.read(buf).also { read = it } != -1) {
                        totalBytes += read
                        if (totalBytes > maxBytes) {
                            file.delete()
                            return VastMediaResult.Failure("Download exceeded 50MB limit")
                        }
                        out.write(buf, 0, read)
                    }
                }

                MNetLogger.i("VastCache", "Downloaded: ${totalBytes / 1024}KB → ${file.name}")
                VastMediaResult.Success(file)
            }
            result
        } catch (e: Exception) {
            MNetLogger.e("VastCache", "Download error: ${e.message}")
            VastMediaResult.Failure(e.message ?: "Unknown error")
        }
    }
}
