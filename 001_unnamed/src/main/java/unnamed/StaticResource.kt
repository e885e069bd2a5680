/*
 * Holds one resource string as an immutable value.
 */
package unnamed

class StaticResource(val resource: String)
