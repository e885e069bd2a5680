/*
 * Loads the ad pod with a 10-second web view timeout when a context exists and hasInternet returns
 * true, and 2 seconds otherwise.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class RenderTimeoutLambda(
    private val renderer: AdLoader,
    private val adSource: AdPod,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val ctx = renderer.context
        val webViewTimeoutSec = if (ctx != null && hasInternet(ctx)) 10.0 else 2.0
        return renderer.load(adSource, null, webViewTimeoutSec, renderer.loadOptions)
    }
}
