package net.almenex.renderer.internal

import android.content.Context

/**
 * Function object that forwards its five arguments unchanged to
 * EventStoreFactory.defaultEventLoggerFactory and returns the result.
 */
internal class DefaultEventLoggerFactoryRef : (Context, String, String, AdConfigManager, Boolean?) -> Any? {
    override fun invoke(context: Context, endpointUrl: String, uuid: String, eventLoggerConfig: AdConfigManager, parentLogger: Boolean?): Any? {
        return EventStoreFactory.defaultEventLoggerFactory(context, endpointUrl, uuid, eventLoggerConfig, parentLogger)
    }
}
