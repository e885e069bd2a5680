/*
 * Ad creative subtype that holds one AdMediaBundle as its linear content.
 */
package unnamed

class LinearAdWrapper(
    val linear: AdMediaBundle
) : AdCreative()
