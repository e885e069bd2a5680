/*
 * Holds one impression URL and has no behaviour of its own.
 */
package unnamed

class ImpressionTracker(val impressionUrl: String)
