/*
 * Pairs one VAST tracking event type with its URL; payload may be null.
 */
package net.almenex.renderer.internal

class TrackingEvent(val event: TrackingEventType, @JvmField val url: String, val payload: OffsetSpec?)
