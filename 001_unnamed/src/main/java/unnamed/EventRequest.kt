package unnamed

/**
 * Pairs an event type with its URL. The offset payload may be null.
 */
class EventRequest(val event: EventType, val url: String, val payload: SkipOffset?)
