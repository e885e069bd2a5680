/*
 * Pairs a URL string with an integer order value.
 */
package unnamed

class TrackedUrl(val url: String, val order: Int)
