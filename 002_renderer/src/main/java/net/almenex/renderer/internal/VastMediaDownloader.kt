/*
 * Fetches one media URL with the caller's OkHttp client and streams the body into a random-named
 * file under the activity's cache directory, capped at 52,428,800 bytes (50 × 1024 × 1024).
 * download wraps readResponse so that any exception becomes a TextAction carrying its message. The
 * result is typed Any, so callers must check whether they got a FileResource or a TextAction.
 */
package net.almenex.renderer.internal

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.io.use

import net.almenex.renderer.logging.MNetLogger

import okhttp3.Request
import okhttp3.Response

/** Downloads a single media URL into the app's cache directory. */
class VastMediaDownloader(
  private val url: String,
  private val downloadContext: ActivityHttpClient,
) {
  /** Downloads the media; returns a [FileResource] on success or a [TextAction] on failure. */
  suspend fun download(): Any {
    return try {
      MNetLogger.i("VastCache", "Downloading: $url")
      val request =
        Request.Builder()
          .url(url)
          .build()

      // execute blocks the calling thread, and use closes the response even when readResponse
      // returns early.
      downloadContext.client.newCall(request).execute().use { response ->
        readResponse(response)
      }
    } catch (e: Exception) {
      MNetLogger.e("VastCache", "Download error: ${e.message}")
      TextAction(e.message ?: "Unknown error")
    }
  }

  /** Streams the response body to a cache file, enforcing the 50MB size cap. */
  private fun readResponse(response: Response): Any {
    if (!response.isSuccessful) {
      MNetLogger.e(
        "VastCache",
        "Download failed: HTTP ${response.code}",
      )
      return TextAction("HTTP ${response.code}")
    }

    val body = response.body

    // An unknown length (-1) passes this check, which leaves the streaming loop to enforce the
    // cap. A declared 60 MB body is rejected and reported as "60MB".
    val contentLength = body?.contentLength() ?: -1L
    if (contentLength > 52_428_800L) {
      return TextAction(
        "File too large: ${contentLength / 1024 / 1024}MB exceeds 50MB limit",
      )
    }

    val cacheDir = File(downloadContext.activity.cacheDir, "vast_media").also { it.mkdirs() }
    val cachedFile = File(cacheDir, UUID.randomUUID().toString())

    var totalBytesRead = 0L
    try {
      FileOutputStream(cachedFile).use { out ->
        val buffer = ByteArray(8192)
        val inputStream = body!!.byteStream()
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
          totalBytesRead += bytesRead
          if (totalBytesRead > 52_428_800L) {
            // The partial file is deleted before returning, so an oversized download leaves
            // nothing in the cache.
            cachedFile.delete()
            return TextAction(
              "Download exceeded 50MB limit",
            )
          }
          out.write(buffer, 0, bytesRead)
        }
      }
    } catch (e: Exception) {
      // A failed read also leaves no partial file; download reports the error.
      cachedFile.delete()
      throw e
    }

    MNetLogger.i("VastCache", "Downloaded: ${totalBytesRead / 1024}KB → ${cachedFile.name}")
    return FileResource(cachedFile)
  }
}
