/*
 * Suspends until the player's volume state first becomes non-null and the ad loader reports
 * loaded, then logs a RENDER_IMPRESSION event carrying the derived pdtime.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal class PdtimeReportJob(
        private val player: VideoPlayer,
        private val adRenderContext: AdRenderContext,
        private val delayMs: Long,
        private val renderer: VastAdRenderer
    ) {
        suspend fun run() {
            val videoStartTs = player.volumeState.filterNotNull().first()
            val delayStartTs = adRenderContext.container.loaded.await()
            // With videoStartTs 1500, delayStartTs 400 and delayMs 800, pdtime is 1500 − 800 =
            // 700, and a negative difference is clamped to 0.
            val pdtime = (videoStartTs - maxOf(delayStartTs, delayMs)).coerceAtLeast(0)
            renderer.eventLogger.logAdEvent(
                RenderEvent.RENDER_IMPRESSION, renderer.renderContext, mapOf("pdtime" to pdtime)
            )
        }
    }
