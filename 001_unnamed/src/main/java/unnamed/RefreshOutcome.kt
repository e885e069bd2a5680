package unnamed

/**
 * Outcome of a [refresh] call.
 *
 * @property success whether the refresh succeeded.
 * @property diagnostics fetch diagnostics (status, bytes, timing).
 */
data class RefreshOutcome(
    val success: Boolean,
    val diagnostics: OtaFetchDiagnostics,
)
