/*
 * Holds one ad session's fixed dependencies, such as the view container, overlay, callbacks and
 * coroutine scope, plus a mutable current companion view and closed flag.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import net.almenex.renderer.MNetAdCallbacks

internal class AdSessionState(
    val context: Context,
    val container: VastMediaContainer,
    val overlay: AdOverlayView,
    val browserConfig: BrowserConfig,
    val callbacks: MNetAdCallbacks,
    val scope: CoroutineScope,
    val placementId: String?,
    val isFullscreen: Boolean,
) {
    var currentState: CompanionAdView? = null
    var isClosed: Boolean = false
}
