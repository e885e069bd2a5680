/*
 * Exposes ImpressionTrackerFactory's default tracker as a function value from Context to
 * ImpressionTracker.
 */
package unnamed

import android.content.Context
import net.almenex.renderer.creative.tracking.ImpressionTracker

class DefaultImpressionTrackerFunction : (Context) -> ImpressionTracker {
    override fun invoke(context: Context): ImpressionTracker {
        return ImpressionTrackerFactory.defaultImpressionTrackerFactory(context)
    }
}
