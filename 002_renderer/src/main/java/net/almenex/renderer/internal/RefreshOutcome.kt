/*
 * Pairs a refresh's success flag with the fetch diagnostics gathered for it.
 */
package net.almenex.renderer.internal

internal data class
RefreshOutcome(val success: Boolean, val diagnostics: OtaFetchDiagnostics)
