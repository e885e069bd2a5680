/*
 * Builds one OkHttpClient per provider with a 15-second connect and 30-second read timeout.
 */
package unnamed

import android.app.Activity
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class HttpClientProvider(val activity: Activity) {
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}
