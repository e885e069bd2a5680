package net.almenex.renderer.internal

import android.content.Context

/**
 * Function object that forwards its five arguments unchanged to
 * EventStoreFactory.createAdSessionStore and returns the result.
 */
internal class DefaultEventLoggerFactoryRef : (Context, String, String, AdConfigManager, Boolean?) -> EventLogger {
    override fun invoke(context: Context, endpointUrl: String, uuid: String, eventLoggerConfig: AdConfigManager, parentLogger: Boolean?): EventLogger {
        return EventStoreFactory.createAdSessionStore(context, endpointUrl, uuid, eventLoggerConfig, parentLogger)
    }
}
