package unnamed

/**
 * Holds a resolved control map and a templateId, which may be null.
 */
data class ResolvedControls(
    val controls: LinkedHashMap<*, *>,
    val templateId: String?
)
