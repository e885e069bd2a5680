/*
 * Holds a template id and its controls map, which keeps insertion order because it is a
 * LinkedHashMap.
 */
package unnamed

data class TemplateOverride(
    val id: String,
    val controls: LinkedHashMap<String, Any>,
)
