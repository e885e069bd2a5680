/*
 * Adapts EventStoreFactory.createPendingImpressionStore into a (Context) -> ImpressionTracker2 function
 * object that forwards each call unchanged.
 */
package net.almenex.renderer.internal

import android.content.Context

/**
 * Function reference to the default impression tracker factory.
 */
internal class DefaultImpressionTrackerFactoryReference : (Context) -> ImpressionTracker2 {

    override fun invoke(context: Context): ImpressionTracker2 {
        return EventStoreFactory.createPendingImpressionStore(context)
    }
}
