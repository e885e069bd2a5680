package net.almenex.renderer.internal

/** Diagnostic metadata for an OTA fetch. */
internal data class OtaFetchDiagnostics(
    val status: NamedResult,
    val responseBytes: Int?,
    val elapsedMs: Long,
)
