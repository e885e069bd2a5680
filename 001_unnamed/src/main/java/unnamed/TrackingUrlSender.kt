/*
 * Sends tracking pings in list order, with synchronous OkHttp calls on the caller's thread, and
 * fills macros from the attempt number, sequence and two optional parameters.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

// Fires each tracking URL once, after expanding its macros
class TrackingUrlSender(
  private val urls:List<String>,
  private val adRequest:AttemptInfo?,
  private val sequence:Int?,
  private val primaryParam:String?,
  private val secondaryParam:String?,
  private val client: HttpClientHolder
): suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    for(src in urls) {
      try {
        val expanded = UrlMacros.expand(src, adRequest?.attempt, sequence, primaryParam, secondaryParam)
        val req = Request.Builder()
          .url(expanded)
          .build()
        // The body is closed unread, which frees the connection.
        client.httpClient.newCall(req).execute().close()
      } catch(e: Exception) {
        // a failing tracking URL is ignored
      }
    }
  }
}
