/*
 * Builds a wired AdRenderer for one Activity by measuring the window and then assembling the XML
 * parser, an activity-bound downloader, a tracking sender on its own IO scope and a media HTTP
 * client with a short timeout. The same object holds stateless helpers used around a session: a
 * regex that pulls Error bodies out of raw VAST text, an unmetered-network check and a lookup of
 * tracking URLs by event type.
 */
package net.almenex.renderer.internal

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * Creates a new [AdRenderer] session from an Activity.
 */
internal object VastSessionFactory {
    @Suppress("DEPRECATION")
    fun createSession(activity: Activity): AdRenderer {
        // Screen size comes from the window bounds on API 30 and later and from the default
        // display on older versions; both branches give width and height in pixels.
        val screenData =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+: use WindowManager.currentWindowMetrics
                val wm = activity.windowManager
                val bounds = wm.currentWindowMetrics.bounds
                ScreenData(bounds.width(), bounds.height())
            } else {
                // Older APIs: fall back to the default display size
                val point = Point()
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getSize(point)
                ScreenData(point.x, point.y)
            }
        val parser = XmlUtils.parser
        val downloader = ActivityHttpClient(activity)
        // SupervisorJob keeps one failed tracking coroutine from cancelling the others in the same
        // scope, and the handler element is registered under the CoroutineExceptionHandler key
        // with the tag VastTracker.
        val tracker =
            TrackingSender(
                CoroutineScope(
                    SupervisorJob() + Dispatchers.IO +
                        LoggingExceptionHandler(
                            CoroutineExceptionHandler.Key,
                            "VastTracker",
                        ),
                ),
            )
        // Media client derived from the shared HTTP client, limited to a 5 s call timeout.
        val mediaLoader =
            HttpClientFactory.clientLazy.value
                .newBuilder()
                .callTimeout(5000, TimeUnit.MILLISECONDS)
                .build()
        // The renderer gets the application context rather than the activity, while the downloader
        // built above holds the activity itself.
        return AdRenderer(
            parser = parser,
            okHttpClient = downloader,
            tracker = tracker,
            httpClient = mediaLoader,
            screenData = screenData,
            context = activity.applicationContext,
        )
    }

    /**
     * The non-greedy capture with DOT_MATCHES_ALL takes each Error body separately, across line
     * breaks, with surrounding whitespace trimmed: for <error code="1"> then a new line, "  abc ",
     * and </error>, group 1 is abc.
     */
    val errorRegex =
        Regex(
            pattern = """<Error[^>]*>\s*(.*?)\s*</Error>""",
            options = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
        )

    /**
     * Returns true when the active network reports internet access, metered or not.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as?
                ConnectivityManager ?: return false // conservative
        // No active network, or no capabilities reported for it, counts as unavailable, and so
        // does any network without the internet capability.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Extract all tracking URLs for an event type. Pure Kotlin, no Android dependency. */
    fun getTrackingUrls(
        events: LinkedHashMap<TrackingEventType, List<TrackingEvent>>,
        type: TrackingEventType,
    ): List<String> = events[type]?.map { it.url } ?: emptyList()
}
