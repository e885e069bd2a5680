/*
 * Records a fetch's load result, its optional response size and the elapsed milliseconds.
 */
package unnamed

data class OtaFetchDiagnostics(
    val status: LoadResult,
    val responseBytes: Int?,
    val elapsedMs: Long,
)
