package unnamed

import net.almenex.renderer.logging.MNetLogger
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.cancellation.CancellationException

class BeaconClient {

  private val httpClient: OkHttpClient = ClientProvider.lazyHttpClient.value
  private val retryStrategy = RetryStrategy()

  /**
   * Fires the beacon and classifies the outcome.
   * 2xx gives OK, 4xx other than 408/429 gives DISCARD, everything else
   * (including transport failures) gives PERSIST so the caller can retry later.
   * Never throws, except to propagate coroutine cancellation.
   */
  suspend fun send(url: String): SendResult {
    return try {
      val request = buildRequest(url)
      HttpExecutor.execute(httpClient, request, retryStrategy).use { response ->
        classifyStatus(response.code)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      MNetLogger.e(TAG, "fire failed: ${e.message}, will persist for retry")
      SendResult.PERSIST
    }
  }

  companion object {
    private const val TAG = "BeaconClient"

    val FORM_MEDIA_TYPE: MediaType = "application/x-www-form-urlencoded".toMediaType()

    // URLs longer than 8000 chars are sent as POST, with the query string as a form body
    fun buildRequest(url: String): Request {
      // A URL of up to 8000 characters is sent unchanged as a GET.
      if (url.length <= 8000) {
        return Request.Builder()
          .url(url)
          .get()
          .build()
      }

      val firstQuery = url.indexOf('?')
      // A long URL stays a GET if it has no '?', starts with '?', or ends with '?'.
      if (firstQuery <= 0 || firstQuery == url.length - 1) {
        return Request.Builder()
          .url(url)
          .get()
          .build()
      }

      val remaining = url.substring(firstQuery + 1)
      val base = url.substring(0, firstQuery)
      MNetLogger.d(TAG, "url over 8000B (${url.length}B), switching to POST")

      return Request.Builder()
        .url(base)
        .post(remaining.toRequestBody(FORM_MEDIA_TYPE))
        .build()
    }

    fun classifyStatus(code: Int): SendResult = when {
      code in 200..299 -> {
        MNetLogger.d(TAG, "ok $code")
        SendResult.OK
      }
      // 408 and 429 count as retryable and fall through to PERSIST. So do 1xx, 3xx and 5xx codes.
      code in 400..499 && code != 429 && code != 408 -> {
        MNetLogger.e(TAG, "client error $code, discarding")
        SendResult.DISCARD
      }
      else -> {
        MNetLogger.e(TAG, "http $code, will persist for retry")
        SendResult.PERSIST
      }
    }
  }
}
