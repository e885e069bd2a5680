/*
 * Exposes the defaultEventLoggerFactory function of EventLoggerDefaults as one shared
 * EventLoggerFactory reference.
 */
package unnamed

internal object DefaultEventLoggerFactoryRef {
  val ref: EventLoggerFactory = EventLoggerDefaults.Companion::defaultEventLoggerFactory
}
