/*
 * Builds a SkipOffset from skip_offset_timer_ms, giving null when it is missing, non-numeric or
 * not positive.
 */
package unnamed

internal object SkipOffsetParser {

    fun parseSkipOffset(controls: Map<String, Any?>): SkipOffset? {
        val millis = (controls["skip_offset_timer_ms"] as? Number)?.toLong()
        return if (millis != null && millis > 0) SkipOffset(millis) else null
    }
}
