/*
 * Sends OkHttp request logs and direct messages to MNetLogger at debug level, both under the
 * MNetHttp tag.
 */
package unnamed

import okhttp3.logging.HttpLoggingInterceptor
import net.almenex.renderer.logging.MNetLogger

object HttpLoggingUtils {

    fun createLoggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor { message ->
            MNetLogger.d("MNetHttp", message)
        }
        // BASIC logs only request and response lines, without headers or bodies.
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        return interceptor
    }

    fun logMessage(message: String) {
        MNetLogger.d("MNetHttp", message)
    }
}
