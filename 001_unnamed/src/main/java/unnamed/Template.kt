/*
 * Immutable description of one ad template; controls keeps its insertion order.
 */
package unnamed

data class Template(
    val id: String,
    val name: String,
    val sizes: List<List<Int>>,
    val placement: String,
    val format: String,
    val controls: LinkedHashMap<String, Any?>
)
