/*
 * Adapts EventStoreFactory.createPendingImpressionStore into a (Context) -> ImpressionTracker function
 * object that forwards each call unchanged.
 */
package net.almenex.renderer.internal

import android.content.Context

/**
 * Function reference to the default impression tracker factory.
 */
internal class DefaultImpressionTrackerFactoryReference : (Context) -> ImpressionTracker {

    override fun invoke(context: Context): ImpressionTracker {
        return EventStoreFactory.createPendingImpressionStore(context)
    }
}
