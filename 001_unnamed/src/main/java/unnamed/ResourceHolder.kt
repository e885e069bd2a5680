/*
 * Wraps a single resource string in an immutable holder with no behavior.
 */
package unnamed

internal class ResourceHolder(val resource: String)
