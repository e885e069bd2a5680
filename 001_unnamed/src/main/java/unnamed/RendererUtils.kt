/*
 * Helpers shared by the renderer. createTracker assembles an AdLoader from the VAST parser, an
 * HTTP client, a tracking-URL dispatcher and the current window size. trackingUrlsFor pulls event
 * URLs out of a per-event map, and hasInternet checks connectivity. ERROR_REGEX extracts the text
 * inside an Error element.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

internal object RendererUtils {
    /**
     * The match spans line breaks and any case of the tag, and the lazy group trims surrounding
     * whitespace, so for "<Error> a </Error><Error>b</Error>" the first match's group 1 is "a".
     */
    val ERROR_REGEX =
        Regex(
            "<Error[^>]*>\\s*(.*?)\\s*</Error>",
            setOf(
                RegexOption.DOT_MATCHES_ALL,
                RegexOption.IGNORE_CASE,
            ),
        )

    fun createTracker(activity: Activity): AdLoader {
        // Window bounds are used from API 30 on, and the deprecated display size is used before
        // that.
        val screenSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = activity.windowManager.currentWindowMetrics.bounds
            ScreenSize(bounds.width(), bounds.height())
        } else {
            val displaySize = Point()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getSize(displaySize)
            ScreenSize(displaySize.x, displaySize.y)
        }
        // Tracking requests run on the IO dispatcher under a SupervisorJob, so one failing request
        // does not cancel the others. Each HTTP call is also cut off after 5 seconds.
        return AdLoader(
            parser = BatchSuspendFunctions.vastParser,
            wrapper = HttpClientProvider(activity),
            dispatcher = TrackingUrlDispatcher(dispatcher = CoroutineScope(SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler(CoroutineExceptionHandler.Key, "VastTracker"))),
            http = OkHttpClient.Builder().callTimeout(5_000L, TimeUnit.MILLISECONDS).build(),
            screenSize = screenSize,
            appContext = activity.applicationContext,
        )
    }

    /**
     * An event type with no entry gives an empty list rather than null, and the URLs keep the
     * order of the stored requests.
     */
    fun trackingUrlsFor(
        byEvent: LinkedHashMap<EventType, List<EventRequest>>,
        type: EventType,
    ): List<String> = byEvent[type].orEmpty().map(EventRequest::url)

    /**
     * Returns true when the active network reports NET_CAPABILITY_INTERNET.
     */
    fun hasInternet(context: Context): Boolean {
        // A missing service, no active network or missing capabilities each yield false instead of
        // throwing.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
